/*
 * Wraps one of three event models in a single message object, with each one-argument constructor
 * filling only its own field and leaving the other two null. No setters exist, so a receiver can
 * tell which kind of event it got by which getter returns a non-null value.
 */
package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.models.QuestionnaireEventModel;
import ly.warp.sdk.io.models.WarplyWebviewActivityCallbackEventModel;
import ly.warp.sdk.io.models.WarplyWebviewCallbackEventModel;

@SuppressWarnings("unused")
public class WarplyEventBusManager {

    private WarplyWebviewCallbackEventModel webviewCallback;
    private WarplyWebviewActivityCallbackEventModel webviewActivityCallback;
    private QuestionnaireEventModel questionnaire;

    /**
     * All three fields stay null here, so every getter returns null.
     */
    public WarplyEventBusManager() {
    }

    public WarplyEventBusManager(WarplyWebviewCallbackEventModel webviewCallback) {
        this.webviewCallback = webviewCallback;
    }

    public WarplyEventBusManager(WarplyWebviewActivityCallbackEventModel webviewActivityCallback) {
        this.webviewActivityCallback = webviewActivityCallback;
    }

    public WarplyWebviewCallbackEventModel getWarplyWebviewCallbackEventModel() {
        return webviewCallback;
    }

    public WarplyWebviewActivityCallbackEventModel getWarplyWebviewActivityCallbackEventModel() {
        return webviewActivityCallback;
    }

    public WarplyEventBusManager(QuestionnaireEventModel questionnaire) {
        this.questionnaire = questionnaire;
    }

    /**
     * Non-null only when built through the QuestionnaireEventModel constructor with a non-null
     * argument.
     */
    public QuestionnaireEventModel getQuestionnaire() {
        return questionnaire;
    }

}
