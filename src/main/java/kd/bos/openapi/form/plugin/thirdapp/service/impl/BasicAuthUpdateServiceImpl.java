/*
 * Keeps the basic-auth agent rows in step between the app's entryentity_basicauth entry, the DTO's
 * agentUserMap keyed by entry id, and the dialog's rows. init maps the stored rows by id, and
 * loadData lays them out as dialog rows. confirm validates, gives new rows a generated id and
 * stores the map in thirdAppModel. updateModel merges the map into the app form by id and encodes
 * each sign code, while delete empties the entry, clears the flag and drops the card.
 */
package kd.bos.openapi.form.plugin.thirdapp.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.isc.util.dt.D;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.BasicAgentUserDto;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateService;

/**
 * Basic auth ("4"): isbasicauth and the agent user rows (entryentity_basicauth), each with its sign
 * code kept encrypted. The dialog keys its rows by basicauthid; a row without a sign code gets one.
 */
public class BasicAuthUpdateServiceImpl extends AbstractStrategyUpdateService implements StrategyUpdateService, StrategyValidateService {

    private static final String ENTRY = "entryentity_basicauth";

    @Override
    public void init(IDataModel model, ThirdAppEditDto thirdAppDto) {
        DynamicObject app = model == null ? loadThirdApp(thirdAppDto.getId()) : model.getDataEntity();
        if (app == null) {
            return;
        }
        thirdAppDto.setBasicAuthEnable(D.x(app.get("isbasicauth")));
        Map<Long, BasicAgentUserDto> agents = new LinkedHashMap<>();
        // The map keeps the entry's row order, and loadData then repeats that order in the dialog.
        for (DynamicObject row : app.getDynamicObjectCollection(ENTRY)) {
            agents.put(row.getLong("id"), BasicAgentUserDto.ofThirdApp(row));
        }
        thirdAppDto.setAgentUserMap(agents);
    }

    @Override
    public void loadData(IDataModel model) {
        ThirdAppEditDto dto = loadThirdApp(model);
        model.setValue("thirdId", dto.getId());
        if (dto.getAgentUserMap() == null) {
            return;
        }
        for (BasicAgentUserDto agent : dto.getAgentUserMap().values()) {
            int row = model.createNewEntryRow(ENTRY);
            model.setValue("basicauthid", agent.getEntryId(), row);
            model.setValue("agentuserid", agent.getAgentUserId(), row);
            model.setValue("basesigncode", agent.getSecretKey(), row);
            // The dialog shows "1" only for a status of TRUE; a null or FALSE status shows "0".
            model.setValue("basicstatus", Boolean.TRUE.equals(agent.getStatus()) ? "1" : "0", row);
            model.setValue("systag", agent.getSystag(), row);
            model.setValue("remark", agent.getRemark(), row);
        }
    }

    @Override
    public ThirdAppEditDto confirm(IDataModel model) {
        validate(model);
        ThirdAppEditDto dto = loadThirdApp(model);
        Map<Long, BasicAgentUserDto> agents = new LinkedHashMap<>();
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            BasicAgentUserDto agent = BasicAgentUserDto.ofBasicAuthEdit(row);
            // Both null and 0 mark a row as new; DB.genLongId draws a fresh id for
            // t_open_3rdapps_basicauth, and updateModel later adds the row under that id.
            if (agent.getEntryId() == null || agent.getEntryId() == 0L) {
                agent.setEntryId(DB.genLongId("t_open_3rdapps_basicauth"));
            }
            // Rows sharing an entry id collapse, because the later row replaces the earlier one in
            // the map.
            agents.put(agent.getEntryId(), agent);
        }
        // Confirming always switches basic auth on, whatever the dialog showed.
        dto.setBasicAuthEnable(true);
        dto.setAgentUserMap(agents);
        return keep(model, dto);
    }

    /**
     * Rows of ids in both are updated, rows only on the form are removed, the DTO's others added.
     */
    @Override
    public void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto) {
        // The map is copied so the removals below leave the DTO's own map untouched.
        Map<Long, BasicAgentUserDto> after = thirdAppEditDto.getAgentUserMap() == null ? new LinkedHashMap<>()
                : new LinkedHashMap<>(thirdAppEditDto.getAgentUserMap());
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        List<Integer> gone = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // Each matched id is removed, so afterwards `after` holds only DTO entries without a
            // form row; e.g. form ids {1,2} and DTO ids {2,3} delete row 1, refill row 2 and add
            // 3.
            BasicAgentUserDto agent = after.remove(rows.get(i).getLong("id"));
            if (agent == null) {
                gone.add(i);
            } else {
                fill(rows.get(i), agent);
            }
        }
        // Indexes are gathered during the loop and deleted in one call afterwards, so removing
        // rows cannot shift the indexes the loop still visits.
        model.deleteEntryRows(ENTRY, gone.stream().mapToInt(Integer::intValue).toArray());
        for (Map.Entry<Long, BasicAgentUserDto> e : after.entrySet()) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("id", e.getKey());
            fill(row, e.getValue());
            rows.add(row);
        }
        // Rows added straight to the collection are followed by updateEntryCache, as save does for
        // cards.
        model.updateEntryCache(rows);
        model.setValue("isbasicauth", "1");
        save(model, thirdAppEditDto.getStrategyId());
    }

    private static void fill(DynamicObject row, BasicAgentUserDto agent) {
        row.set("agentuserid", agent.getAgentUserId());
        // A missing code is replaced by one from EncryptUtil.generatePwCode, and either way the
        // value passes through the encrypter before it is stored.
        String code = StringUtil.isEmpty(agent.getSecretKey()) ? EncryptUtil.generatePwCode() : agent.getSecretKey();
        row.set("basesigncode", EncrypterFactory.getEncrypter().encode(code));
        // The default is the opposite of loadData's: only FALSE gives "0", so a null status is
        // stored as "1".
        row.set("basicstatus", Boolean.FALSE.equals(agent.getStatus()) ? "0" : "1");
        row.set("systag", agent.getSystag());
        row.set("remark", agent.getRemark());
    }

    @Override
    public void delete(IDataModel model, String thirdStrategyId) {
        // The whole entry is emptied, not only the rows of one user.
        model.deleteEntryData(ENTRY);
        model.setValue("isbasicauth", "0");
        updateAndDelete(model, Long.valueOf(thirdStrategyId));
    }

    /**
     * Each agent row needs its user, and a user has one row only.
     */
    @Override
    public void validate(IDataModel model) {
        List<Long> users = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            // A user id of 0 counts as not chosen.
            Long user = row.getLong("agentuserid.id");
            if (user == 0L) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请选择基本认证的代理用户。",
                        "BasicAuthUpdateServiceImpl_0", "bos-open-formplugin"));
            }
            // The first repeated user in row order throws; e.g. users 5, 7, 5 fail at the third
            // row.
            if (users.contains(user)) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("基本认证的代理用户不能重复。",
                        "BasicAuthUpdateServiceImpl_1", "bos-open-formplugin"));
            }
            users.add(user);
        }
    }
}
