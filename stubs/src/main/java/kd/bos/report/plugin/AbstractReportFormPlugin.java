// Stand-in for the platform: the base of a report form's plug-ins; the report view fires its events.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    public ReportQueryParam getQueryParam() {
        return ((ReportView) getView()).getQueryParam();
    }

    protected void filterContainerInit(FilterContainerInitEvent event, ReportQueryParam queryParam) {
    }

    /** The report view's way in to the protected event (stand-in only). */
    public void fireFilterContainerInit(FilterContainerInitEvent event, ReportQueryParam queryParam) {
        filterContainerInit(event, queryParam);
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }
}
