/*
 * Keeps an alarm configuration's message title and template in step with two code-editor controls
 * on the form. After data is bound, the model values are written into the editors. Before a save
 * runs, the editor text is copied back into the model, so the saved values are what the user typed
 * in the editors. When a new record is created, or when the alarm type changes, the slow-interface
 * defaults are written to both the model and the editors if that type is selected.
 */
package kd.bos.openapi.form.plugin.msgalarm;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.openapi.common.model.AlarmTypeEnum;
import kd.bos.openapi.common.model.DefaultAlarmMsgEnum;

public class OpenApiAlarmConfigPlugin extends AbstractFormPlugin {
    private static final String MSGTITLE = "msgtitle";
    private static final String MSGTEMPLATE = "msgtemplate";
    private static final String MSGTITLE_CODEEDIT = "msgtitle_codeedit";
    private static final String MSGTEMPLATE_CODEEDIT = "msgtemplate_codeedit";
    private static final String ALARMTYPE = "alarmtype";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the save operation copies editor text into the model; any other operation keeps the
        // model values as they were last bound or preset.
        if ("save".equals(operateKey)) {
            CodeEdit msgtitleCodeEdit = this.getControl(MSGTITLE_CODEEDIT);
            String msgtitle = msgtitleCodeEdit.getText();
            this.getModel().setValue(MSGTITLE, msgtitle);
            CodeEdit msgtemplateCodeEdit = this.getControl(MSGTEMPLATE_CODEEDIT);
            String msgtemplate = msgtemplateCodeEdit.getText();
            this.getModel().setValue(MSGTEMPLATE, msgtemplate);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        CodeEdit msgtitleCodeEdit = this.getControl(MSGTITLE_CODEEDIT);
        // Calling toString on the model values means both fields must be non-null when data is
        // bound.
        msgtitleCodeEdit.setText(this.getModel().getValue(MSGTITLE).toString());
        CodeEdit msgtemplateCodeEdit = this.getControl(MSGTEMPLATE_CODEEDIT);
        msgtemplateCodeEdit.setText(this.getModel().getValue(MSGTEMPLATE).toString());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only an alarm type change re-runs the preset. preSetTitleAndContent itself sets msgtitle
        // and msgtemplate, and those changes fall outside this check, so they do not call it
        // again.
        if(ALARMTYPE.equals(propName)){
            preSetTitleAndContent();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        preSetTitleAndContent();
    }

    /**
     * Only the slow-interface alarm type has defaults here; for any other type the title and
     * template stay unchanged. The editors are refreshed from the model right after it is set,
     * because in this plugin text moves between editors and model only through the explicit
     * setText and getText calls.
     */
    private void preSetTitleAndContent(){
        String alarmtype = this.getModel().getValue(ALARMTYPE).toString();
        if(AlarmTypeEnum.SLOWINTERFACE.getCode().equals(alarmtype)){
            this.getModel().setValue(MSGTITLE,DefaultAlarmMsgEnum.SLOWINTERFACE_MSG.getTitle());
            this.getModel().setValue(MSGTEMPLATE,DefaultAlarmMsgEnum.SLOWINTERFACE_MSG.getMsg());

            CodeEdit msgtitleCodeEdit = this.getControl(MSGTITLE_CODEEDIT);
            CodeEdit msgtemplateCodeEdit = this.getControl(MSGTEMPLATE_CODEEDIT);
            msgtitleCodeEdit.setText(this.getModel().getValue(MSGTITLE).toString());
            msgtemplateCodeEdit.setText(this.getModel().getValue(MSGTEMPLATE).toString());
        }
    }
}
