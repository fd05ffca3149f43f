/*
 * Holds the five replies every command shares, as a record the config loader fills key by key.
 * DEFAULTS gives the built-in texts; a missing or bad key falls back to its matching text here.
 */
package co.callavan.zchat.core;

import co.callavan.zchat.core.config.Comment;
import co.callavan.zchat.core.text.Message;

/**
 * The replies every command shares.
 */
public record ErrorMessages(
    Message playerOnly,
    Message noPermission,
    @Comment("<player> is the name typed.")
    Message playerNotFound,
    @Comment("<usage> is the command's usage line.")
    Message usage,
    Message failed) {

    /**
     * The argument order follows the component order: player-only, no-permission,
     * player-not-found, usage, failed.
     */
    public static final ErrorMessages DEFAULTS = new ErrorMessages(
        Message.of("<prefix><error>Only players can use this command."),
        Message.of("<prefix><error>You don't have permission to do that."),
        Message.of("<prefix><error>Can't find <highlight><player></highlight>."),
        Message.of("<prefix><error>Usage: <highlight><usage>"),
        Message.of("<prefix><error>Something went wrong. The console has the details."));
}
