package co.callavan.zchat.core;

import co.callavan.zchat.core.text.Theme;

/** What the core reads from a plug-in's config. */
public interface XenaConfig {

    Theme theme();

    ErrorMessages errorMessages();

    UpdateCheckerSettings updateChecker();
}
