/*
 * Plain holder for one region row, a code and a name. toString returns the name, so adapters that
 * call toString show the name directly.
 */
package com.cysalio.buygo.beans;

/**
 * 地区库中的一行: 编号与名称
 */
public class AddressListItem {

    private String name;
    private String pcode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPcode() {
        return pcode;
    }

    public void setPcode(String pcode) {
        this.pcode = pcode;
    }

    // 滚轮显示名称
    @Override
    public String toString() {
        return name;
    }
}
