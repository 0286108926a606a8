package ly.warp.sdk.io.models;

/**
 * A payload that WarplyEventBusManager carries.
 */
public class QuestionnaireEventModel {
}
