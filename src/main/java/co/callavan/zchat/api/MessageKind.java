package co.callavan.zchat.api;

/**
 * What kind of message is being sent. {@link MuteProvider}s can take different action for each.
 */
public enum MessageKind {

	/** A message into public chat. */
	CHAT,
	/** A message between two players, {@code /msg} in either direction or a reply. */
	PRIVATE_MESSAGE
}
