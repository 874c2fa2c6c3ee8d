package com.bralevo.ums.common.types.authentication.request;

import com.bralevo.system.common.types.galaxy.IGalaxyRequest;
import com.bralevo.ums.common.types.authentication.ActionFailureData;

import java.util.List;

/**
 * A dialog button submission, together with the page commands that failed while it was handled.
 */
public interface ISubmitAdvancedDialogRequest extends IGalaxyRequest {
    String getActionId();

    String getButtonId();

    List<ActionFailureData> getFailedHTCMDs();

    String getWindowSessionId();
}
