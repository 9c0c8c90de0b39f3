package kd.bos.openapi.form.plugin.thirdapp.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * What every strategy service shares: the stored app, the DTO an edit dialog holds, and the
 * strategy card of the app form.
 */
public abstract class AbstractStrategyUpdateService {

    protected static final String THIRD_APP = "third_app";

    protected static final String STRATEGY = "strategy";

    /**
     * The stored app, or null when there is none.
     */
    protected DynamicObject loadThirdApp(Long id) {
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, THIRD_APP);
    }

    /**
     * The DTO an edit dialog holds as JSON in thirdAppModel; an empty one when it holds none.
     */
    protected ThirdAppEditDto loadThirdApp(IDataModel model) {
        ThirdAppEditDto dto = JSON.parseObject((String) model.getValue("thirdAppModel"), ThirdAppEditDto.class);
        return dto == null ? new ThirdAppEditDto() : dto;
    }

    /**
     * Gives the app a card of that strategy type unless it has one.
     */
    protected void save(IDataModel model, Long strategyTypeId) {
        DynamicObjectCollection cards = model.getEntryEntity(STRATEGY);
        for (DynamicObject card : cards) {
            if (strategyTypeId.equals(card.getLong("strategytypeid.id"))) {
                return;
            }
        }
        DynamicObject card = new DynamicObject(cards.getDynamicObjectType());
        card.set("strategytypeid", BusinessDataServiceHelper.loadSingle(strategyTypeId, "access_strategy_type"));
        cards.add(card);
        model.updateEntryCache(cards);
    }

    /**
     * Removes the app's card of that strategy type.
     */
    protected void updateAndDelete(IDataModel model, Long strategyTypeId) {
        DynamicObjectCollection cards = model.getEntryEntity(STRATEGY);
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < cards.size(); i++) {
            if (strategyTypeId.equals(cards.get(i).getLong("strategytypeid.id"))) {
                rows.add(i);
            }
        }
        model.deleteEntryRows(STRATEGY, rows.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Writes the DTO back to the dialog's thirdAppModel and returns it.
     */
    protected ThirdAppEditDto keep(IDataModel model, ThirdAppEditDto dto) {
        model.setValue("thirdAppModel", JSON.toJSONString(dto));
        return dto;
    }
}
