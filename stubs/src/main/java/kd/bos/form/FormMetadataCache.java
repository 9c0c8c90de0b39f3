// Stand-in for the platform: form configurations from the form metadata.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import host.Meta;

public class FormMetadataCache {

    /** The list configuration of a bill: its F7 list form is the metadata's "f7ListFormId", else the bill's list form. */
    public static FormConfig getListFormConfig(String billFormId) {
        JSONObject meta = Meta.form(billFormId);
        String f7 = meta == null ? null : meta.getString("f7ListFormId");
        return new FormConfig(f7 != null ? f7 : billFormId + "_list");
    }
}
