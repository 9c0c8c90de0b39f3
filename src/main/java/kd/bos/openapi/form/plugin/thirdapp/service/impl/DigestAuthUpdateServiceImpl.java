/*
 * Handles the digest-auth switch is_digest and its encrypted key publickey. init, loadData and
 * confirm pass only the switch through the DTO and never touch the key. updateModel switches it
 * on, creates and encodes a key when the form has none, and adds the card. delete clears both and
 * drops the card, and validate rejects an enabled switch with an empty key.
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
 * Digest auth ("2"): is_digest and the digest key, kept encrypted in publickey. Adding the
 * strategy gives an app without a key a new one.
 */
public class DigestAuthUpdateServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService, StrategyValidateService {

    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppDto) {
        DynamicObject app = model == null ? loadThirdApp(thirdAppDto.getId()) : model.getDataEntity();
        if (app != null) {
            thirdAppDto.setDigestAuthEnable(D.x(app.get("is_digest")));
        }
    }

    @Override
    public void loadData(IDataModel model) {
        model.setValue("is_digest", loadThirdApp(model).isDigestAuthEnable());
    }

    @Override
    public ThirdAppEditDto confirm(IDataModel model) {
        ThirdAppEditDto dto = loadThirdApp(model);
        dto.setDigestAuthEnable(D.x(model.getValue("is_digest")));
        return keep(model, dto);
    }

    @Override
    public void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        // The switch is set on regardless of the DTO's digest flag.
        model.setValue("is_digest", "1");
        // An existing key is kept across repeated updates; only an empty one is replaced.
        if (StringUtil.isEmpty((String) model.getValue("publickey"))) {
            model.setValue("publickey", EncrypterFactory.getEncrypter().encode(EncryptUtil.generatePwCode()));
        }
        save(model, thirdAppEditDto.getStrategyId());
    }

    @Override
    public void delete(IDataModel model, String thirdStrategyId) {
        model.setValue("is_digest", "0");
        // The key is cleared together with the switch, so adding the strategy again generates a
        // new key.
        model.setValue("publickey", "");
        updateAndDelete(model, Long.valueOf(thirdStrategyId));
    }

    @Override
    public void validate(IDataModel model) {
        // Reads the app form's fields: with is_digest on and publickey empty, the save stops here.
        if (D.x(model.getValue("is_digest")) && StringUtil.isEmpty((String) model.getValue("publickey"))) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("摘要认证的密钥不能为空。",
                    "DigestAuthUpdateServiceImpl_0", "bos-open-formplugin"));
        }
    }
}
