/*
 * Drives a debugging page that generates and checks HMAC-SHA256 digest signatures for a chosen
 * third-party app. Picking an app loads its is_digest flag, and the auth-type combo is filled only
 * when digest is enabled. The nonce is random and can be renewed by clicking it. Request
 * parameters are edited in a modal large-text form, and closedCallBack stores the full value in
 * requestparam_tag plus a shortened copy in textfield. Generate and verify both sign requestparam
 * + timestamp + nonce with the app's decoded publickey; verify then compares the result with the
 * signature editor's text. Reset clears the code editors.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.ShaSignUtils;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.service.authorize.model.AuthTypeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang.RandomStringUtils;

public class OpenApiSignatureDebugPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(OpenApiSignatureDebugPlugin.class);

    /*
     *	签名随机数属性
     */
    public static final String SIGNATUREONCE = "signaturenonce";
    /*
     *	智应用实体属性
     */
    public static final String BAS_THIRDAPP = "thirdapp";
    /*
     *	认证类型属性
     */
    public static final String AUTHTYPE = "authtype";

    /*
     *	时间戳属性
     */
    public static final String TIMESTAMP = "timestamp";

    /*
     *	请求参数属性
     */
    public static final String REQUESTPARAM = "requestparam";

    /*
     *	请求参数属性
     */
    public static final String REQUESTPARAM_TAG = "requestparam_tag";

    /*
     * 认证类型枚举
     */
    public static final String COMBO_AUTHTYPE = "authtype";

    /**
     * 按钮-校验签名
     */
    public static final String BTN_VERIFY_SIGNATURE = "verify_signature";

    /**
     * 按钮-生成签名
     */
    public static final String BTN_GENERATE_SIGNATURE = "generate_signature";

    /**
     * 按钮-重置
     */
    public static final String BTN_RESET = "reset";
    /**
     * 签名控件
     */
    public static final String SIGNATURE = "signature";
    /**
     * Form id of the large-text editor that showLargerTextForm opens.
     */
    private static final String ENTITYNUMBER_LARGETEXTEDIT = "ide_largertextedit";
    /**
     * Clickable display field holding at most 255 characters of the request parameters with
     * whitespace removed; the full text is kept in REQUESTPARAM_TAG.
     */
    private static final String TEXTFIELD = "textfield";

    /**
     * Both registered controls send their clicks to click() below.
     */
    @Override
    public void registerListener(EventObject e) {
        TextEdit signaturenonce = this.getView().getControl(SIGNATUREONCE);
        signaturenonce.addClickListener(this);
        TextEdit textEdit = this.getView().getControl(TEXTFIELD);
        // 为控件绑定打开大文本编辑器的controller
        textEdit.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Every new form starts with a 20-character alphanumeric nonce.
        getModel().setValue(SIGNATUREONCE, RandomStringUtils.randomAlphanumeric(20));
    }

    /**
     * A click on the nonce field replaces it with a fresh 20-character value. A click on textfield
     * opens the large-text editor.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (SIGNATUREONCE.equals(key)) {

            TextEdit textEdit = (TextEdit) evt.getSource();

            if (SIGNATUREONCE.equals(textEdit.getKey())) {
                getModel().setValue(SIGNATUREONCE, RandomStringUtils.randomAlphanumeric(20));
            }
        } else if (TEXTFIELD.equals(key)) {
            showLargerTextForm();
        }

    }

    /**
     * The editor receives the current full value from REQUESTPARAM_TAG as largeTextValue. The
     * callback's action id REQUESTPARAM lets closedCallBack tell this return apart from other
     * closes.
     */
    private void showLargerTextForm() {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ENTITYNUMBER_LARGETEXTEDIT);
        showParameter.setCustomParam("fieldKey", REQUESTPARAM);
        showParameter.setCustomParam("largeTextValue", getModel().getValue(REQUESTPARAM_TAG));
        // 设置打开大文本编辑器的方式：这里是模态方式。
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置弹窗标题
        showParameter.setCaption(ResManager.loadKDString("请求参数", "OpenApiSignatureDebugPlugin_4",
                        "bos-open-formplugin", new Object[0]));
        // 为打开的表单设置回调函数。
        CloseCallBack callBack = new CloseCallBack(this, REQUESTPARAM);
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if (REQUESTPARAM.equals(e.getActionId())) { // 请求参数的返回事件
            // A null return leaves both REQUESTPARAM_TAG and TEXTFIELD unchanged.
            if (e.getReturnData() == null) {
                return;
            }
            this.getModel().setValue(REQUESTPARAM_TAG, returnData);
            // 文本框显示返回数据的前255个字符，并去除空白
            this.getModel().setValue(TEXTFIELD, StringUtil.isEmpty(String.valueOf(returnData)) ? "" : StringUtil
                    .substring(returnData, 255).replaceAll("\\s", "").trim());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // The combo gets at most one item, digest, and it is selected at once. For an app without
        // digest the combo is emptied and AUTHTYPE keeps its earlier value.
        if (BAS_THIRDAPP.equals(key)) {
            ComboEdit authtypeCombo = getControl(AUTHTYPE);
            Object object = this.getModel().getValue(BAS_THIRDAPP);
            if (object != null) {
                // 判断所属的智应用是否启用了摘要认证
                DynamicObject thirdappDy = (DynamicObject) object;
                DynamicObject thirdapp = BusinessDataServiceHelper.loadSingle(thirdappDy.getPkValue(),
                        "third_app", "is_digest");
                if (thirdapp != null) {
                    boolean isDigest = thirdapp.getBoolean("is_digest");
                    List<ComboItem> comboItems = new ArrayList<>();
                    if (isDigest) {
                        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("摘要认证",
                                "OpenApiSignatureDebugPlugin_0", "bos-open-formplugin", new Object[0])),
                                AuthTypeEnum.AUTH_DIGEST.getId()));
                    }
                    authtypeCombo.setComboItems(comboItems);
                    if (!comboItems.isEmpty()) {
                        this.getModel().setValue(AUTHTYPE, comboItems.get(0).getValue());
                    }
                }

            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // An empty signature editor cancels the verify operation, so there is nothing to compare
        // against.
        if (BTN_VERIFY_SIGNATURE.equals(operateKey)) {
            CodeEdit signature = getControl(SIGNATURE);
            if (StringUtil.isEmpty(signature.getText())) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("签名为空，请填入签名再做校验。",
                                "OpenApiSignatureDebugPlugin_1", "bos-open-formplugin", new Object[0]));
                args.setCancel(true);
            }

        } else if (BTN_RESET.equals(operateKey)) {
            CodeEdit signCodeEdit = getControl(SIGNATURE);
            signCodeEdit.setText("");

            CodeEdit querystringEdit = getControl("querystring");
            querystringEdit.setText("");

            CodeEdit headerEdit = getControl("header");
            headerEdit.setText("");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // With no app selected, every operation key returns here without a message.
        DynamicObject selectedApp = (DynamicObject) this.getModel().getValue(BAS_THIRDAPP);
        if (selectedApp == null) {
            return;
        }
        DynamicObject thirdapp = BusinessDataServiceHelper.loadSingle(selectedApp.getPkValue(), "third_app",
                "publickey,signature_key,agencyuser,apiencryption,signature_key,signsecretkeydb");
        // Each toString needs its field to be set. Line feeds in the request parameters are turned
        // into CRLF before signing, so "a\nb" is signed as "a\r\nb".
        String authtype = this.getModel().getValue(AUTHTYPE).toString();
        String signatureNonce = this.getModel().getValue(SIGNATUREONCE).toString();
        String requestparam = this.getModel().getValue(REQUESTPARAM_TAG).toString().replace("\n","\r\n");
        // The timestamp is formatted to whole seconds as yyyy-MM-dd HH:mm:ss, and that exact
        // string enters the signed text.
        String timestamp =
                DateUtil.convertToStr("yyyy-MM-dd HH:mm:ss", (Date) this.getModel().getValue(TIMESTAMP));

        if (BTN_VERIFY_SIGNATURE.equals(operateKey)) {
            if (verifySignature(authtype, thirdapp, signatureNonce, requestparam, timestamp)) {
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("签名验证通过。", "OpenApiSignatureDebugPlugin_2",
                                "bos-open-formplugin", new Object[0]));
            } else {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("签名验证不通过。", "OpenApiSignatureDebugPlugin_3",
                                "bos-open-formplugin", new Object[0]));
            }
        } else if (BTN_GENERATE_SIGNATURE.equals(operateKey)) { // 生成签名
            // For any auth type other than digest the signature stays "", which empties the
            // signature box.
            String signature = "";
            if (AuthTypeEnum.AUTH_DIGEST.getId().equals(authtype)) {
                signature = generateDigestSignature(thirdapp, signatureNonce, requestparam, timestamp);
            }
            // 显示到签名框中
            CodeEdit signCodeEdit = getControl(SIGNATURE);
            signCodeEdit.setText(signature);
        }
    }

    /**
     * Only digest authentication is checked; every other auth type fails verification.
     */
    private boolean verifySignature(String authtype, DynamicObject thirdapp, String signatureNonce,
            String requestparam, String timestamp) {
        if (AuthTypeEnum.AUTH_DIGEST.getId().equals(authtype)) {
            return verifyDigestSignature(thirdapp, signatureNonce, requestparam, timestamp);
        }
        return false;
    }

    /**
     * 验证摘要认证签名.
     */
    private boolean verifyDigestSignature(DynamicObject thirdapp, String signatureNonce, String requestparam,
            String timestamp) {
        // The signature is recomputed from the current inputs and must equal the editor text
        // exactly, case included.
        String signature = generateDigestSignature(thirdapp, signatureNonce, requestparam, timestamp);
        CodeEdit signCodeEdit = getControl(SIGNATURE);
        String curSign = signCodeEdit.getText();
        return curSign.equals(signature);
    }

    /**
     * 生成摘要认证签名.
     */
    private String generateDigestSignature(DynamicObject thirdapp, String signatureNonce, String requestparam,
            String timestamp) {
        // The stored publickey is decoded with EncryptUtil and used as the HMAC key. Any exception
        // is shown and "" is returned. In verify, "" could only match an empty editor, which
        // beforeDoOperation already rejects.
        try {
            String publickey = EncryptUtil.decode(thirdapp.getString("publickey"));
            // 签名字符串
            String signatureString = getSignatureString(requestparam, timestamp,signatureNonce).toString();
            return ShaSignUtils.HMACSHA256StrByKey(signatureString, publickey);
        } catch (Exception e) {
            this.getView().showErrorNotification("generateSignature error " + e.getMessage());
        }
        return "";
    }

    /**
     * The parts are joined with no separators. For example, requestparam "ab", timestamp "ts" and
     * nonce "xyz" give "abtsxyz".
     */
    private StringBuilder getSignatureString(String requestparam, String timestamp, String signatureNonce) {
        StringBuilder sb = new StringBuilder();
        sb.append(requestparam);
        sb.append(timestamp);
        sb.append(signatureNonce);
        return sb;
    }

}
