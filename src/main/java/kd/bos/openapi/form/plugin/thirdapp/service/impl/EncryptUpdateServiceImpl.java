/*
 * Syncs the encryption strategy between the app's enstrategyentity entry, the DTO's
 * encryptApiEditList and the dialog rows, together with the encryptallapi switch and the algorithm
 * field apiencryption. apiencryption is always derived from the strategy code, never read from the
 * DTO. confirm validates and records the dialog's strategy code. updateModel rebuilds the whole
 * entry from the list, and delete resets both fields, empties the entry and drops the card.
 */
package kd.bos.openapi.form.plugin.thirdapp.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.isc.util.dt.D;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.plugin.thirdapp.entity.EncryptApiDto;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateService;

/**
 * Encryption ("31" AES, "32" SM4): apiencryption 1 or 2, encryptallapi, and otherwise the APIs
 * to encrypt (enstrategyentity, its rows keyed by thirdencryptapiid in the dialog).
 */
public class EncryptUpdateServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService, StrategyValidateService {

    private static final String ENTRY = "enstrategyentity";

    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppDto) {
        DynamicObject app = model == null ? loadThirdApp(thirdAppDto.getId()) : model.getDataEntity();
        if (app == null) {
            return;
        }
        thirdAppDto.setEncryptAllApi(D.x(app.get("encryptallapi")));
        List<EncryptApiDto> apis = new ArrayList<>();
        for (DynamicObject row : app.getDynamicObjectCollection(ENTRY)) {
            // Each item carries the app id, the entry row id, seq and the API id; seq is read
            // here, while confirm passes null for it.
            apis.add(new EncryptApiDto(app.getLong("id"), row.getLong("id"), row.getInt("seq"), row.getLong("apiservice1.id")));
        }
        thirdAppDto.setEncryptApiEditList(apis);
    }

    /**
     * Only "32" gives "2"; any other code, null included, gives "1", e.g. "31" gives "1"; calling
     * equals on the constant avoids a null pointer for a null code.
     */
    private static String encryption(String strategyCode) {
        return "32".equals(strategyCode) ? "2" : "1";
    }

    @Override
    public void loadData(IDataModel model) {
        ThirdAppEditDto dto = loadThirdApp(model);
        // If the dialog's strategycode is not set, the algorithm falls back to "1".
        model.setValue("apiencryption", encryption((String) model.getValue("strategycode")));
        model.setValue("encryptallapi", dto.isEncryptAllApi());
        if (dto.getEncryptApiEditList() == null) {
            return;
        }
        for (EncryptApiDto api : dto.getEncryptApiEditList()) {
            int row = model.createNewEntryRow(ENTRY);
            model.setValue("apiservice1", api.getApiId(), row);
            // thirdencryptapiid keeps the entry row id so confirm can hand that same id back.
            model.setValue("thirdencryptapiid", api.getEntryId(), row);
        }
    }

    @Override
    public ThirdAppEditDto confirm(IDataModel model) {
        validate(model);
        ThirdAppEditDto dto = loadThirdApp(model);
        dto.setStrategyCode((String) model.getValue("strategycode"));
        dto.setEncryptAllApi(D.x(model.getValue("encryptallapi")));
        List<EncryptApiDto> apis = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            // A row carries whatever thirdencryptapiid it was given, and updateModel writes that
            // value as its entry id.
            apis.add(new EncryptApiDto(dto.getId(), row.getLong("thirdencryptapiid"), null, row.getLong("apiservice1.id")));
        }
        dto.setEncryptApiEditList(apis);
        return keep(model, dto);
    }

    /**
     * The app's API rows become the DTO's list: rows keep their ids, in the list's order.
     */
    @Override
    public void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        model.setValue("apiencryption", encryption(thirdAppEditDto.getStrategyCode()));
        model.setValue("encryptallapi", thirdAppEditDto.isEncryptAllApi());
        // The entry is emptied before the refill, so any row missing from the list is dropped.
        model.deleteEntryData(ENTRY);
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        if (thirdAppEditDto.getEncryptApiEditList() != null) {
            for (EncryptApiDto api : thirdAppEditDto.getEncryptApiEditList()) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("id", api.getEntryId());
                row.set("apiservice1", api.getApiId());
                rows.add(row);
            }
        }
        model.updateEntryCache(rows);
        save(model, thirdAppEditDto.getStrategyId());
    }

    @Override
    public void delete(IDataModel model, String thirdStrategyId) {
        // "0" is the off value of apiencryption, next to the "1" and "2" that encryption produces.
        model.setValue("apiencryption", "0");
        model.setValue("encryptallapi", false);
        model.deleteEntryData(ENTRY);
        updateAndDelete(model, Long.valueOf(thirdStrategyId));
    }

    /**
     * Unless all APIs are encrypted, each row names an API and at least one row is given.
     */
    @Override
    public void validate(IDataModel model) {
        // With encryptallapi on, the rows are not checked at all, not even unnamed ones.
        if (D.x(model.getValue("encryptallapi"))) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        // An API id of 0 counts as unnamed; e.g. rows with APIs 8 and 0 fail, and so does an empty
        // list.
        boolean unnamed = rows.stream().anyMatch(row -> row.getLong("apiservice1.id") == 0L);
        if (rows.isEmpty() || unnamed) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请选择要加密的API。",
                    "EncryptUpdateServiceImpl_0", "bos-open-formplugin"));
        }
    }
}
