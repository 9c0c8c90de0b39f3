// Stand-in for the platform: the list's search box.
package kd.bos.form.control;

public class Search extends Control {

    private String searchKey = "";

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getSearchKey() {
        return searchKey;
    }
}
