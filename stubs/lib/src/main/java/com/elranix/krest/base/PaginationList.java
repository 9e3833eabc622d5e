/* Stand-in: a small working replacement for the outside krest library, members the project calls only. */
package com.elranix.krest.base;

import java.util.ArrayList;
import java.util.List;

public class PaginationList<T> {
    private List<T> list = new ArrayList<T>();

    public PaginationList() {
    }

    public PaginationList(List<T> list) {
        this.list = list;
    }

    public List<T> getList() { return list; }
    public void setList(List<T> list) { this.list = list; }
}
