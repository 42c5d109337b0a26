// Stand-in for the DataSource layer that MCPServlet calls (no package registry serves it):
// one operation on a DataSource, carried out by DataSource.execute.
package com.belvenix.datasource;

import java.util.Map;

public class DSRequest {
    final String dataSourceId;
    final String operationType;
    Map<?, ?> criteria;
    Map<?, ?> values;
    int startRow;
    Integer endRow;
    String[] sortBy;
    String textMatchStyle;

    public DSRequest(String dataSourceId, String operationType) {
        this.dataSourceId = dataSourceId;
        this.operationType = operationType;
    }

    public void setCriteria(Map<?, ?> criteria) {
        this.criteria = criteria;
    }

    public void setValues(Map<?, ?> values) {
        this.values = values;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public void setSortBy(String[] sortBy) {
        this.sortBy = sortBy;
    }

    public void setTextMatchStyle(String textMatchStyle) {
        this.textMatchStyle = textMatchStyle;
    }
}
