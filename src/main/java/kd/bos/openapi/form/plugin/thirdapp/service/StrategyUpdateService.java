package kd.bos.openapi.form.plugin.thirdapp.service;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;

/**
 * Moves one strategy's data between the app form, its edit DTO and its edit dialog.
 */
public interface StrategyUpdateService {

    /**
     * Fills the DTO from the app form's model, or from the stored app when the model is null.
     */
    void init(IDataModel model, ThirdAppEditDto thirdAppDto);

    /**
     * Fills the edit dialog from the DTO it holds as thirdAppModel.
     */
    void loadData(IDataModel model);

    /**
     * Checks the dialog and gives the DTO to return to the app form.
     */
    ThirdAppEditDto confirm(IDataModel model);

    /**
     * Applies a returned DTO to the app form, adding the strategy's card when it is new.
     */
    void updateModel(IDataModel model, ThirdAppEditDto thirdAppEditDto);

    /**
     * Removes the strategy and its data from the app form.
     */
    void delete(IDataModel model, String thirdStrategyId);
}
