package co.callavan.zchat.core.command;

import co.callavan.zchat.core.text.Message;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Ends a command with a reply to its sender: the message, rendered with the placeholders.
 */
public class CommandFailure extends RuntimeException {

    private final Message message;
    private final TagResolver[] placeholders;

    public CommandFailure(Message message, TagResolver... placeholders) {
        // A reply, not a fault, so no stack trace is taken.
        super(message.template(), null, false, false);
        this.message = message;
        this.placeholders = placeholders;
    }

    public Message message() {
        return message;
    }

    public TagResolver[] placeholders() {
        return placeholders;
    }
}
