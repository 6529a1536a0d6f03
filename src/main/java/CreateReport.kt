/*
 * Generates reports for every template flagged automatic and writes them, with their chart data,
 * to PostgreSQL in one transaction. run loads configuration.properties, decrypts the database
 * credentials with Jasypt, then opens a connection with auto-commit off. It inserts one awf_report
 * row per automatic template and reads each new row back for its template_id. It then pairs every
 * chart mapped to an automatic template with the new reports of that template, inserting an
 * awf_report_data row that holds the chart as JSON. A failed report or report-data insert rolls
 * back and rethrows, and the commit comes only after all inserts.
 */
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.util.Properties

class CreateReport {

    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)
    /**
     * Parses each chart_config JSON text into a map and turns the assembled chart values back into
     * JSON text.
     */
    private val mapper: ObjectMapper = ObjectMapper().registerModules(KotlinModule(), JavaTimeModule())

    private val configuration: String = "configuration.properties"
    /**
     * Set by readPropertyFile; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var props: Properties

    fun run() {
        logger.info("CreateReport And CreateReportData Module Start")

        val reportProvider = ReportProvider()
        val reportQuery = ReportQuery()

        // configuration load
        readPropertyFile()
        // Must run after readPropertyFile and before connection, since it replaces the encrypted
        // username and password in props with their plain text.
        standardPBEStringEncryptor()

        // database connection
        val conn = connection()
        var resultSet: ResultSet?

        // [ report 생성 ]
        val reportIdList = ArrayList<String>()
        // A null connection, which happens when dbType is not postgresql, skips all work; use
        // closes the connection even when an exception escapes.
        if (conn != null) conn.use {
            // 자동 생성 대상 선정
            var sql = conn.prepareStatement(reportQuery.selectReportTemplate())
            resultSet = sql.executeQuery()

            val selectReportTemplateResultSet = reportProvider.getMapToListResultSet(resultSet)
            sql.close()

            // report 생성
            if (selectReportTemplateResultSet.isNotEmpty()) {
                try {
                    for (hashMap in selectReportTemplateResultSet) {
                        // A random UUID with its four dashes removed, leaving 32 hex characters.
                        val reportId = reportProvider.getUUID()
                        reportIdList.add(reportId)
                        sql = conn.prepareStatement(reportQuery.createReport())
                        sql.setString(1, reportId)
                        sql.setString(2, hashMap["template_id"])
                        sql.setString(3, hashMap["report_name"])
                        sql.setString(4, hashMap["report_desc"])
                        sql.executeUpdate() // execute
                        sql.close()
                    }
                } catch (e: Exception) {
                    conn.rollback()
                    throw e
                }

                // [ report와 template_id 매핑 정보 조회]
                val selectReportResultSet = ArrayList<List<Map<String, String>>>()
                // Reads each new row back over the same connection, where the uncommitted inserts
                // are visible, to get the report_id to template_id pairs used below.
                for (reportId in reportIdList) {
                    sql = conn.prepareStatement(reportQuery.selectReport())
                    sql.setString(1, reportId)
                    resultSet = sql.executeQuery()
                    selectReportResultSet.add(reportProvider.getMapToListResultSet(resultSet))
                    sql.close()
                }

                // [ 자동 생성 대상에 연결된 Chart 조회 ]
                val selectReportRelatedChart = conn.prepareStatement(reportQuery.selectChartRelatedReport())
                resultSet = selectReportRelatedChart.executeQuery()
                // One row per chart mapped to an automatic template, carrying template_id,
                // chart_id and display_order alongside the chart columns.
                val selectReportRelatedChartResultSet = reportProvider.getMapToListResultSet(resultSet)

                // [ Report Data 생성 ]
                for (hashMap in selectReportRelatedChartResultSet) {
                    val chartInfo = LinkedHashMap<String, Any>()
                    val etcInfo = LinkedHashMap<String, String>()
                    val valuesMap: LinkedHashMap<String, Any> = LinkedHashMap()
                    // Columns that were NULL are absent from the row map, so the matching chart
                    // key is left out; template_id, chart_id and display_order land in etcInfo.
                    hashMap.keys.forEach {
                        when (it) {
                            "chart_desc" -> chartInfo["desc"] = hashMap.getValue(it)
                            "chart_name" -> chartInfo["name"] = hashMap.getValue(it)
                            "chart_type" -> chartInfo["type"] = hashMap.getValue(it)
                            "chart_config" -> chartInfo["config"] = mapper.readValue(hashMap.getValue(it), Map::class.java)
                            else -> etcInfo[it] = hashMap.getValue(it)
                        }
                    }

                    // Example: values becomes
                    // {"chart":{"name":...,"type":...,"desc":...,"config":{...}}}, with keys in
                    // the row map's iteration order.
                    valuesMap["chart"] = chartInfo
                    val strValues = mapper.writeValueAsString(valuesMap)
                    try {
                        for (list in selectReportResultSet) {
                            for (map in list) {
                                // Each chart row yields one insert per new report of its template;
                                // template T with charts C1 and C2 and report R gives rows (R, C1)
                                // and (R, C2).
                                if (map["template_id"] == etcInfo["template_id"]) {
                                    sql = conn.prepareStatement(reportQuery.createReportData())
                                    sql.setString(1, reportProvider.getUUID())
                                    sql.setString(2, map["report_id"])
                                    sql.setString(3, etcInfo["chart_id"])
                                    sql.setString(4, strValues)
                                    // display_order must be present and numeric text; otherwise
                                    // the transaction is rolled back and the exception rethrown.
                                    sql.setInt(5, etcInfo["display_order"]!!.toInt())
                                    sql.executeUpdate() // execute
                                    sql.close()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        conn.rollback()
                        throw e
                    }
                }

                selectReportRelatedChart.close()
                // Reached only when at least one automatic template exists; otherwise nothing was
                // written and the connection closes without a commit.
                conn.commit()
            }
            conn.close()
        }
        logger.info("CreateReport And CreateReportData Module End")
    }

    /**
     * Read property file
     */
    private fun readPropertyFile() {
        // load a properties
        logger.debug("Read Configuration file")
        props = Properties()

        val configFile = File(configuration)
        if (!configFile.canRead()) {
            logger.error("Can't open configuration file")
        }

        val configFis = FileInputStream(configFile)
        val configBis = BufferedInputStream(configFis)
        // Keys read later: dbType, host, port, database, username, password, algorithm and key.
        props.load(configBis)

        // Config load after close resource
        configBis.close()
        configFis.close()
    }

    private fun connection(): Connection? {
        var conn: Connection? = null

        try {
            if (props.getProperty("dbType") == "postgresql") {
                val url = "jdbc:postgresql://" + props.getProperty("host") + ':' + props.getProperty("port") + '/' + props.getProperty("database")
                conn = DriverManager.getConnection(url, props.getProperty("username"), props.getProperty("password"))
                // With auto-commit off, run can group all inserts and then commit or roll back
                // once.
                conn.autoCommit = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }

        return conn
    }

    /**
     * Decrypts the username and password properties in place with Jasypt, using the algorithm and
     * key properties as the password-based encryption settings.
     */
    fun standardPBEStringEncryptor() {
        val encryptor = StandardPBEStringEncryptor()
        encryptor.setAlgorithm(props.getProperty("algorithm"))
        encryptor.setPassword(props.getProperty("key"))
        props.setProperty("username", encryptor.decrypt(props.getProperty("username")))
        props.setProperty("password", encryptor.decrypt(props.getProperty("password")))
    }
}
