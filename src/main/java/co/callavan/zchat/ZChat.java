/*
 * Main plugin class that builds every chat module from ZConfig each time setup runs. The keys,
 * mute providers, API object and the pass over online players are created only on the first call,
 * so later calls keep the same service instance and registered providers. The config-dependent
 * formats and filter are rebuilt on each call and published together as one Compiled record.
 * Modules, permissions and commands are then declared on the Setup object.
 */
package co.callavan.zchat;

import co.callavan.zchat.chat.ChatFilter;
import co.callavan.zchat.chat.ChatListener;
import co.callavan.zchat.chat.ChatState;
import co.callavan.zchat.chat.Formats;
import co.callavan.zchat.chat.MuteProviders;
import co.callavan.zchat.chat.PapiWatch;
import co.callavan.zchat.command.ChatCommands;
import co.callavan.zchat.command.FilterCommands;
import co.callavan.zchat.command.MessageCommands;
import co.callavan.zchat.config.ZConfig;
import co.callavan.zchat.core.Setup;
import co.callavan.zchat.core.XenaPlugin;
import co.callavan.zchat.core.config.ConfigSpec;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.permissions.PermissionDefault;

public class ZChat extends XenaPlugin<ZConfig> {

	/** Everything decided by the config, built together and swapped in all at once. */
	public record Compiled(Formats formats, ChatFilter filter) {
	}

	private final ChatState state = new ChatState();

	/**
	 * Replaced as a whole record, and volatile so another thread sees a matching formats and
	 * filter pair.
	 */
	private volatile Compiled compiled;

	private NamespacedKey hiddenChatKey;
	private NamespacedKey socialSpyKey;

	private MuteProviders mutes;
	private Api api;

	@Override
	protected ConfigSpec<ZConfig> configSpec() {
		return ZConfig.SPEC;
	}

	@Override
	protected List<String> adminAliases() {
		return List.of("zc");
	}

	@Override
	protected int bStatsId() {
		return 21533;
	}

	@Override
	protected void setup(Setup setup, ZConfig settings) {
		// A null key marks the first call; later calls skip this block.
		if (hiddenChatKey == null) {
			hiddenChatKey = new NamespacedKey(this, "chat_hidden");
			socialSpyKey = new NamespacedKey(this, "social_spy");

			mutes = new MuteProviders(getLogger());
			api = new Api(this);

			// Anyone already online when the plugin starts.
			for (var player : Bukkit.getOnlinePlayers()) {
				// Players already online have not come through the chat listener, so they are
				// recorded here.
				state.joined(player);
				tasks().entity(player, () -> ChatListener.restore(this, player));
			}
		}
		setup.module("api", () -> api);

		// A mute left from earlier is cleared once mutechat is switched off in the config.
		if (!settings.mutechat().enabled() && state.muted()) {
			state.muted(false);
			getLogger().info("mutechat is off, so chat is unmuted.");
		}

		// Filter compilation adds problems to this list instead of failing, and each one is logged
		// with a config.yml prefix.
		var warnings = new ArrayList<String>();
		compiled = new Compiled(Formats.compile(settings.formatting()),
				ChatFilter.compile(settings.filter(), warnings));
		warnings.forEach(warning -> getLogger().warning("config.yml: " + warning));

		// Placeholders only render if PlaceholderAPI is there. Say so loudly rather than letting them quietly vanish.
		Formats.refreshPapi();
		if (compiled.formats().enabled() && compiled.formats().usesPlaceholderApi()) {
			if (!Formats.papiInstalled()) {
				getLogger().warning("config.yml: a chat format uses %placeholders%, but PlaceholderAPI isn't installed, "
						+ "so they show nothing.");
			}
			// Registered whenever formats use placeholders, whether or not PlaceholderAPI is
			// installed yet.
			setup.module("papi-watch", () -> new PapiWatch(this));
		}

		setup.module("chat", () -> new ChatListener(this));

		declarePermissions(setup, settings);

		ChatCommands.register(setup, this, settings);
		MessageCommands.register(setup, this, settings);
		FilterCommands.register(setup, this, settings);
	}

	/**
	 * Bypass, color and everyone-mention permissions default to operators. Each group format
	 * permission defaults to FALSE, so even operators need it granted.
	 */
	private static void declarePermissions(Setup setup, ZConfig settings) {
		setup.permission("zchat.bypass.mute", PermissionDefault.OP);
		setup.permission("zchat.bypass.cooldown", PermissionDefault.OP);
		setup.permission("zchat.bypass.filter", PermissionDefault.OP);
		setup.permission("zchat.bypass.anti-repeat", PermissionDefault.OP);
		setup.permission(settings.formatting().colorPermission(), PermissionDefault.OP);
		setup.permission(settings.mentions().everyonePermission(), PermissionDefault.OP);

		for (var format : settings.formatting().groups().entrySet()) {
			setup.permission(Formats.permission(format.getKey(), format.getValue()), PermissionDefault.FALSE);
		}
	}

	public ChatState state() {
		return state;
	}

	public MuteProviders mutes() {
		return mutes;
	}

	public Compiled compiled() {
		return compiled;
	}

	public NamespacedKey hiddenChatKey() {
		return hiddenChatKey;
	}

	public NamespacedKey socialSpyKey() {
		return socialSpyKey;
	}
}
