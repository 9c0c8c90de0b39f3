/*
 * Handles the signature switch is_signature and its encrypted signing key signature_key. init
 * reads both, running the key through EncryptUtil.decode into the DTO, and loadData and confirm
 * carry the switch and the key text through thirdAppModel. updateModel encodes the returned key,
 * or makes a key when neither the DTO nor the form has one, and then adds the card. delete clears
 * both and drops the card.
 */
package kd.bos.openapi.form.plugin.thirdapp.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.isc.util.dt.D;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateService;

/**
 * Signature auth ("5"): is_signature and the signing key, kept encrypted in signature_key. A key
 * the dialog returns is taken; else an app without a key gets a new one.
 */
public class SignAuthUpdateServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService, StrategyValidateService {

    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppDto) {
        DynamicObject app = model == null ? loadThirdApp(thirdAppDto.getId()) : model.getDataEntity();
        if (app != null) {
            thirdAppDto.setSignAuthEnable(D.x(app.get("is_signature")));
            // The DTO holds the key as EncryptUtil.decode returns it; it travels to the dialog in
            // that form and is encoded again in updateModel.
            thirdAppDto.setSignSecretKey(EncryptUtil.decode(app.getString("signature_key")));
        }
    }

    @Override
    public void loadData(IDataModel model) {
        ThirdAppEditDto dto = loadThirdApp(model);
        model.setValue("is_signature", dto.isSignAuthEnable());
        model.setValue("signature_key", dto.getSignSecretKey());
    }

    @Override
    public ThirdAppEditDto confirm(IDataModel model) {
        ThirdAppEditDto dto = loadThirdApp(model);
        dto.setSignAuthEnable(D.x(model.getValue("is_signature")));
        // Whatever the dialog's signature_key holds is taken, so an edited key replaces the stored
        // one when updateModel runs.
        dto.setSignSecretKey((String) model.getValue("signature_key"));
        return keep(model, dto);
    }

    @Override
    public void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        // The switch is set on whatever the DTO's sign flag says.
        model.setValue("is_signature", "1");
        String key = thirdAppEditDto.getSignSecretKey();
        // A non-empty DTO key wins and is encoded; otherwise an existing form key is kept, and
        // only when both are empty is a new code generated and encoded.
        if (StringUtil.isNotEmpty(key)) {
            model.setValue("signature_key", EncrypterFactory.getEncrypter().encode(key));
        } else if (StringUtil.isEmpty((String) model.getValue("signature_key"))) {
            model.setValue("signature_key", EncrypterFactory.getEncrypter().encode(EncryptUtil.generatePwCode()));
        }
        save(model, thirdAppEditDto.getStrategyId());
    }

    @Override
    public void delete(IDataModel model, String thirdStrategyId) {
        model.setValue("is_signature", "0");
        model.setValue("signature_key", "");
        updateAndDelete(model, Long.valueOf(thirdStrategyId));
    }

    @Override
    public void validate(IDataModel model) {
        // Reads the app form: with is_signature on, an empty key stops the save.
        if (D.x(model.getValue("is_signature")) && StringUtil.isEmpty((String) model.getValue("signature_key"))) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("签名认证的密钥不能为空。",
                    "SignAuthUpdateServiceImpl_0", "bos-open-formplugin"));
        }
    }
}
