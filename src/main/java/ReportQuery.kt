/*
 * Supplies the SQL text for the report job. Each method builds one statement, logs it at debug
 * level and returns it, and the caller binds the ? placeholders in the order listed.
 */
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ReportQuery {

    private val logger: Logger = LoggerFactory.getLogger(this.javaClass)

    fun createReport(): String {
        val query = StringBuilder()

        // publish_dt comes from the database clock, so only the four placeholders are bound.
        query.append(" INSERT INTO awf_report (report_id, template_id, report_name, report_desc, publish_dt) VALUES (?, ?, ?, ?, now()) ")
        logger.debug(query.toString())
        return query.toString()
    }

    /**
     * [ 자동 생성 대상 선정 ]
     */
    fun selectReportTemplate(): String {
        val query = StringBuilder()

        query.append(" SELECT ")
        // An empty or NULL report_name falls back to template_name, so ('', 'Monthly') gives
        // Monthly.
        query.append(" template_id, Coalesce(NULLIF(report_name ,'') ,template_name) AS report_name, template_desc AS report_desc, now() AS publish_dt ")
        query.append(" FROM awf_report_template ")
        query.append(" WHERE automatic IS TRUE ")
        logger.debug(query.toString())
        return query.toString()
    }

    /**
     * [ 자동 생성된 Report Data 생성 ]
     */
    fun createReportData(): String {
        val query = StringBuilder()

        // values receives the JSON chart text and display_order an integer.
        query.append(" INSERT INTO awf_report_data (data_id, report_id, chart_id, values, display_order) VALUES (?, ?, ?, ?, ?) ")
        logger.debug(query.toString())
        return query.toString()
    }

    /**
     * [ 자동 생성된 report와 template_id 매핑 정보 조회 ]
     */
    fun selectReport(): String {
        val query = StringBuilder()

        query.append( " SELECT report_id, template_id ")
        query.append( " FROM awf_report ")
        query.append( " WHERE report_id = ? ")
        logger.debug(query.toString())
        return query.toString()
    }

    fun selectChartRelatedReport(): String {
        val query = StringBuilder()

        query.append(" SELECT artm.template_id, artm.chart_id, artm.display_order, ac.chart_name, ac.chart_type, ac.chart_desc, ac.chart_config ")
        query.append(" FROM awf_report_template art ")
        query.append(" inner join awf_report_template_map artm ")
        query.append(" ON art.template_id = artm.template_id ")
        query.append(" inner join awf_chart ac ")
        // The automatic filter sits in the join condition, so only charts of automatic templates
        // come back, in no stated order.
        query.append(" ON artm.chart_id = ac.chart_id AND art.automatic = TRUE ")
        logger.debug(query.toString())
        return query.toString()
    }
}
