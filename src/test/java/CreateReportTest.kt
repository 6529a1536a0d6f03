/*
 * Tests main() end to end against a real PostgreSQL database. Before each test, freshSchema
 * rebuilds the tables from schema.sql and seeds them with three templates, two charts and four
 * template-chart links. Each test then calls main() and checks awf_report and awf_report_data with
 * raw SQL. The connection settings come from configuration.properties, and the username and
 * password are decrypted with the configured algorithm and key. The single connection held in conn
 * is released by close after every test.
 */
import com.fasterxml.jackson.databind.ObjectMapper
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.util.Properties

/**
 * Runs the program's main() against the database that configuration.properties names, on the
 * tables fresh from schema.sql.
 */
class CreateReportTest {

    private lateinit var conn: Connection

    @BeforeEach
    fun freshSchema() {
        val props = Properties()
        File("configuration.properties").inputStream().use { props.load(it) }
        val encryptor = StandardPBEStringEncryptor()
        encryptor.setAlgorithm(props.getProperty("algorithm"))
        encryptor.setPassword(props.getProperty("key"))
        conn = DriverManager.getConnection(
            "jdbc:postgresql://" + props.getProperty("host") + ':' + props.getProperty("port") + '/' + props.getProperty("database"),
            encryptor.decrypt(props.getProperty("username")),
            encryptor.decrypt(props.getProperty("password"))
        )
        conn.createStatement().use {
            // The tables are dropped before schema.sql runs, so every test starts from empty
            // tables whatever earlier runs or failures left behind.
            it.execute("DROP TABLE IF EXISTS awf_report_data, awf_report, awf_report_template_map, awf_chart, awf_report_template")
            it.execute(File("schema.sql").readText())
        }
        // t3 has false in its last column, and it is the one template the tests expect no report
        // for. t1 has an empty fourth column and gets report_name "Weekly". t2 has "Month end"
        // there and gets that as its name instead of "Monthly".
        insert("INSERT INTO awf_report_template VALUES (?, ?, ?, ?, ?)",
            listOf("t1", "Weekly", "weekly desc", "", true),
            listOf("t2", "Monthly", "monthly desc", "Month end", true),
            listOf("t3", "Manual", "manual desc", "", false))
        insert("INSERT INTO awf_chart VALUES (?, ?, ?, ?, ?)",
            listOf("c1", "Bar", "bar", "bar desc", """{"x":1}"""),
            listOf("c2", "Pie", "pie", "pie desc", """{"y":[1,2]}"""))
        // t1 links to c1 and c2, and t2 links to c2. The third value is the expected
        // display_order, so the tests expect three data rows per pass, since t3's link to c1
        // yields nothing.
        insert("INSERT INTO awf_report_template_map VALUES (?, ?, ?)",
            listOf("t1", "c1", 1), listOf("t1", "c2", 2), listOf("t2", "c2", 3), listOf("t3", "c1", 1))
    }

    @AfterEach
    fun close() = conn.close()

    private fun insert(sql: String, vararg rows: List<Any>) {
        conn.prepareStatement(sql).use { statement ->
            for (row in rows) {
                // JDBC parameter indexes start at 1, hence i + 1. Each row sets every parameter
                // again before its executeUpdate, so no value carries over from the row before.
                row.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
                statement.executeUpdate()
            }
        }
    }

    /**
     * Every column is read with getString, so numbers compare as strings such as "1" or "2", and
     * SQL NULL stays null. The sequence ends at the first null, which comes when rs.next() returns
     * false.
     */
    private fun rows(sql: String): List<List<String?>> = conn.createStatement().use { statement ->
        statement.executeQuery(sql).use { rs ->
            generateSequence { if (rs.next()) (1..rs.metaData.columnCount).map { rs.getString(it) } else null }.toList()
        }
    }

    private fun counts() = rows("SELECT (SELECT count(*) FROM awf_report), (SELECT count(*) FROM awf_report_data)")

    @Test
    fun onePassCreatesAReportPerAutomaticTemplateAndDataPerChart() {
        main()

        val reports = rows("SELECT template_id, report_name, report_desc, publish_dt FROM awf_report ORDER BY template_id")
        assertEquals(listOf(listOf("t1", "Weekly", "weekly desc"), listOf("t2", "Month end", "monthly desc")), reports.map { it.take(3) })
        reports.forEach { assertNotNull(it[3]) }

        val data = rows("SELECT r.template_id, d.chart_id, d.display_order, d.values FROM awf_report_data d JOIN awf_report r ON r.report_id = d.report_id ORDER BY 1, 2")
        assertEquals(listOf(listOf("t1", "c1", "1"), listOf("t1", "c2", "2"), listOf("t2", "c2", "3")), data.map { it.take(3) })
        val values = mapOf(
            "c1" to mapOf("chart" to mapOf("name" to "Bar", "type" to "bar", "desc" to "bar desc", "config" to mapOf("x" to 1))),
            "c2" to mapOf("chart" to mapOf("name" to "Pie", "type" to "pie", "desc" to "pie desc", "config" to mapOf("y" to listOf(1, 2)))))
        // The values column is parsed as JSON. For c1 it must hold the chart's name, type, desc
        // and its config parsed into nested JSON, not kept as a string.
        data.forEach { assertEquals(values[it[1]], ObjectMapper().readValue(it[3], Map::class.java)) }
    }

    @Test
    fun aTemplateOrChartWithNoDescriptionStillGetsItsRows() {
        conn.createStatement().use { it.execute("UPDATE awf_report_template SET template_desc = NULL; UPDATE awf_chart SET chart_desc = NULL") }

        main()

        assertEquals(listOf(listOf("2", "3")), counts())
        assertEquals(listOf(listOf(null)), rows("SELECT DISTINCT report_desc FROM awf_report"))
        // With chart_desc NULL, the "desc" key must be absent from the JSON, not present with a
        // null value.
        assertEquals(mapOf("chart" to mapOf("name" to "Bar", "type" to "bar", "config" to mapOf("x" to 1))),
            ObjectMapper().readValue(rows("SELECT values FROM awf_report_data WHERE chart_id = 'c1'")[0][0], Map::class.java))
    }

    @Test
    fun aSecondPassPairsChartsOnlyWithTheReportsItCreates() {
        main()
        main()

        val charts = rows("SELECT r.report_id, r.template_id, string_agg(d.chart_id, ',' ORDER BY d.chart_id) FROM awf_report r JOIN awf_report_data d ON d.report_id = r.report_id GROUP BY 1, 2 ORDER BY 2")
        // After two passes, each template has two reports, and each report holds only its own
        // chart set. That gives 4 reports and 2 × 3 = 6 data rows.
        assertEquals(listOf("t1" to "c1,c2", "t1" to "c1,c2", "t2" to "c2", "t2" to "c2"), charts.map { it[1] to it[2] })
        assertEquals(listOf(listOf("4", "6")), counts())
    }

    @Test
    fun aFailedInsertRollsTheWholePassBackAndFailsTheRun() {
        val failures = listOf(
            "ALTER TABLE awf_report_data ADD CHECK (display_order < 2)",
            "ALTER TABLE awf_report ADD CHECK (report_name <> 'Month end')"
        )
        for (failure in failures) {
            // The first check rejects t1/c2 (display_order 2), so it fails while writing data
            // rows. The second rejects t2's "Month end" name, so it fails while writing reports.
            conn.createStatement().use { it.execute("TRUNCATE awf_report_data, awf_report; $failure") }

            assertThrows(SQLException::class.java, { main() }, failure)

            // Zero rows in both tables shows that rows written before the failing insert were
            // undone as well.
            assertEquals(listOf(listOf("0", "0")), counts(), failure)
        }
    }
}
