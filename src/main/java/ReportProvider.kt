import java.sql.ResultSet
import java.util.UUID

class ReportProvider {

    fun getUUID(): String {
        // Gives 32 hex characters: a random UUID with its four hyphens removed.
        return UUID.randomUUID().toString().replace("-", "")
    }

    /**
     * Reads all remaining rows, and an empty result gives an empty list. Each row maps column name
     * to text, and a repeated column name keeps the last value. A NULL column is left out of its row.
     */
    fun getMapToListResultSet(resultSet: ResultSet): List<Map<String, String>> {
        val resultSetMetaData = resultSet.metaData
        val resultList = ArrayList<Map<String, String>>()
        while (resultSet.next()) {
            val resultMap = HashMap<String, String>()
            for (i in 1..resultSetMetaData.columnCount) {
                val key: String = resultSetMetaData.getColumnName(i)
                val value: String = resultSet.getString(key) ?: continue
                resultMap[key] = value
            }
            resultList.add(resultMap)
        }
        return resultList
    }
}
