package kd.bos.openapi.form.plugin.thirdapp.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Runs the validator of every strategy card of the app, in card order; the first failure throws.
 */
public class StrategyValidateChain {

    private static final StrategyValidateChain INSTANCE = new StrategyValidateChain();

    private StrategyValidateChain() {
    }

    public static StrategyValidateChain getInstance() {
        return INSTANCE;
    }

    public void validate(IDataModel model) {
        for (DynamicObject card : model.getEntryEntity("strategy")) {
            StrategyValidateService validator = StrategyUpdateRouteService.getValidatorByStrategyCode(card.getString("strategytypeid.number"));
            if (validator != null) {
                validator.validate(model);
            }
        }
    }
}
