/*
 * Carries the access-token strategy's agency-user settings between the app form, the edit DTO and
 * the edit dialog, and checks them. init reads isagencyuser, the old token and the agencyuser
 * rows, from the form's model or, with no model, from the stored app. loadData puts the DTO's flag
 * and user ids into the dialog. confirm validates, rebuilds the DTO from the dialog and writes it
 * back to thirdAppModel. updateModel copies it onto the app form and makes sure the strategy card
 * exists, while delete throws unconditionally.
 */
package kd.bos.openapi.form.plugin.thirdapp.service.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.isc.util.dt.D;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateService;

/**
 * Access token ("1"): the old token and the agency users a token is asked for. The first agency
 * user is the default one (1 in the map, the others 0).
 */
public class AccessTokenUpdateServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService, StrategyValidateService {

    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppDto) {
        DynamicObject app = model == null ? loadThirdApp(thirdAppDto.getId()) : model.getDataEntity();
        if (app == null) {
            // With no model and no stored app, for example a new app whose id is null, the DTO
            // keeps whatever it already held.
            return;
        }
        thirdAppDto.setAccessTokenOld(app.getString("accesstoken_old"));
        thirdAppDto.setAgencyUser(D.x(app.get("isagencyuser")));
        thirdAppDto.setAgencyUserMap(agencyUsers(app.getDynamicObjectCollection("agencyuser")));
    }

    /**
     * Keys are user ids in row order, and the LinkedHashMap keeps that order so the first row
     * stays the default; e.g. rows 11, 22, 33 give {11=1, 22=0, 33=0}.
     */
    private static Map<Long, Integer> agencyUsers(DynamicObjectCollection rows) {
        Map<Long, Integer> users = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            users.put(row.getLong("fbasedataid_id"), users.isEmpty() ? 1 : 0);
        }
        return users;
    }

    @Override
    public void loadData(IDataModel model) {
        ThirdAppEditDto dto = loadThirdApp(model);
        model.setValue("isagencyuser", dto.isAgencyUser());
        // Only the ids reach the dialog; confirm rebuilds the 1/0 default marks from row order.
        if (dto.getAgencyUserMap() != null) {
            model.setValue("agencyuser", dto.getAgencyUserMap().keySet());
        }
    }

    @Override
    public ThirdAppEditDto confirm(IDataModel model) {
        // Validation runs first, so a failing dialog never reaches keep and thirdAppModel is left
        // unchanged.
        validate(model);
        ThirdAppEditDto dto = loadThirdApp(model);
        dto.setAgencyUser(D.x(model.getValue("isagencyuser")));
        dto.setAgencyUserMap(agencyUsers(model.getDataEntity().getDynamicObjectCollection("agencyuser")));
        return keep(model, dto);
    }

    @Override
    public void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        model.setValue("isagencyuser", thirdAppEditDto.isAgencyUser());
        if (thirdAppEditDto.getAgencyUserMap() != null) {
            model.setValue("agencyuser", thirdAppEditDto.getAgencyUserMap().keySet());
        }
        // save adds a card only when the app has none of this strategy type, so confirming again
        // does not add a second card.
        save(model, thirdAppEditDto.getStrategyId());
    }

    /**
     * The access token is every app's default strategy: it is not deleted.
     */
    @Override
    public void delete(IDataModel model, String thirdStrategyId) {
        throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("访问令牌是默认策略，不能删除。",
                "AccessTokenUpdateServiceImpl_0", "bos-open-formplugin"));
    }

    /**
     * With agency users on, at least one must be chosen.
     */
    @Override
    public void validate(IDataModel model) {
        if (D.x(model.getValue("isagencyuser")) && model.getDataEntity().getDynamicObjectCollection("agencyuser").isEmpty()) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请选择代理用户。",
                    "AccessTokenUpdateServiceImpl_1", "bos-open-formplugin"));
        }
    }
}
