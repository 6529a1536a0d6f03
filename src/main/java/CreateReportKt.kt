/**
 * Entry point: builds one CreateReport and runs the whole job once.
 */
fun main() {
    val createReport = CreateReport()
    createReport.run()
}
