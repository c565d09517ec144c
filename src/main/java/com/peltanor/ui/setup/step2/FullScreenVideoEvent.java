/*
 * A Boolean event, created with false, that moves the undiscovered setup state into the
 * full-screen video state.
 */
package com.peltanor.ui.setup.step2;

import com.peltanor.platform.BaseEvent;

class FullScreenVideoEvent extends BaseEvent<Boolean>
{
    public FullScreenVideoEvent()
    {
        super("plugin.event.setup.video", false);
    }
}
