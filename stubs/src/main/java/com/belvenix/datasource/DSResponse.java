// Stand-in for the DataSource layer that MCPServlet calls (no package registry serves it):
// the outcome of DataSource.execute; status 0 is success, a negative status a failure.
package com.belvenix.datasource;

import java.util.List;
import java.util.Map;

public class DSResponse {
    private final int status;
    private final Object errors;
    private final List<Map<String, Object>> dataList;
    private final int totalRows;
    private final int startRow;
    private final int endRow;

    DSResponse(List<Map<String, Object>> dataList, int totalRows, int startRow, int endRow) {
        this(0, null, dataList, totalRows, startRow, endRow);
    }

    DSResponse(int status, Object errors) {
        this(status, errors, List.of(), 0, 0, 0);
    }

    private DSResponse(int status, Object errors, List<Map<String, Object>> dataList,
                       int totalRows, int startRow, int endRow) {
        this.status = status;
        this.errors = errors;
        this.dataList = dataList;
        this.totalRows = totalRows;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    public int getStatus() {
        return status;
    }

    public Object getErrors() {
        return errors;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getEndRow() {
        return endRow;
    }
}
