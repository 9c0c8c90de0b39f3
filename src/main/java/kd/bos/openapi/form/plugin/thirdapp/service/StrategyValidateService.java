package kd.bos.openapi.form.plugin.thirdapp.service;

import kd.bos.entity.datamodel.IDataModel;

/**
 * Checks one strategy's data before the app is saved; throws with the message to show.
 */
public interface StrategyValidateService {

    void validate(IDataModel model);
}
