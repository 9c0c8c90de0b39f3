/*
 * Carries the auth-plugin switch authpluginenable between app form, DTO and dialog: init reads it,
 * loadData and confirm pass it through thirdAppModel, updateModel writes it and adds the card, and
 * delete sets it to "0" and drops the card.
 */
package kd.bos.openapi.form.plugin.thirdapp.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateService;

/**
 * API auth extension ("6"): the authpluginenable flag, "1" or "0". It has nothing to check.
 */
public class ApiAuthExtUpdateServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService, StrategyValidateService {

    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppDto) {
        DynamicObject app = model == null ? loadThirdApp(thirdAppDto.getId()) : model.getDataEntity();
        if (app != null) {
            thirdAppDto.setAuthPluginEnable(app.getString("authpluginenable"));
        }
    }

    @Override
    public void loadData(IDataModel model) {
        model.setValue("authpluginenable", loadThirdApp(model).getAuthPluginEnable());
    }

    @Override
    public ThirdAppEditDto confirm(IDataModel model) {
        ThirdAppEditDto dto = loadThirdApp(model);
        dto.setAuthPluginEnable(String.valueOf(model.getValue("authpluginenable")));
        return keep(model, dto);
    }

    /**
     * A DTO without the flag switches the extension on.
     */
    @Override
    public void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        String enable = thirdAppEditDto.getAuthPluginEnable();
        // A flag that StringUtil.isEmpty reports as empty becomes "1"; a "0" or "1" from the DTO
        // is kept as is.
        model.setValue("authpluginenable", StringUtil.isEmpty(enable) ? "1" : enable);
        save(model, thirdAppEditDto.getStrategyId());
    }

    @Override
    public void delete(IDataModel model, String thirdStrategyId) {
        model.setValue("authpluginenable", "0");
        // The flag is set to "0" before Long.valueOf parses the id, so a non-numeric id throws
        // NumberFormatException with the flag already changed.
        updateAndDelete(model, Long.valueOf(thirdStrategyId));
    }

    /**
     * Nothing is checked, so StrategyValidateChain always passes this strategy's card.
     */
    @Override
    public void validate(IDataModel model) {
    }
}
