// Stand-in for the vendor's paging object (com.quanovio.plugin.db), written for this project.
package com.quanovio.plugin.db;

import lombok.Data;

@Data
public class Page<T> {

    private Integer pageNo;

    private Integer pageSize;

    public Page() {
    }

    public Page(int pageNo, int pageSize) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }
}
