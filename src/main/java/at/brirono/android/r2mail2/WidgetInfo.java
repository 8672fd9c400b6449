package at.brirono.android.r2mail2;

/**
 * Settings of one home-screen widget: the account and folder it shows, its label, its type
 * (WidgetConfiguration.WIDGET_TYPE_UNREAD or WIDGET_TYPE_MESSAGELIST) and its theme. They are
 * stored in the default preferences by WidgetConfiguration.saveWidget and read back by
 * WidgetConfiguration.getWidgetInfo.
 */
public class WidgetInfo {

	/**
	 * All fields are final, so changing a widget's settings means building a new WidgetInfo.
	 */
	private final String accountId;
	private final String folder;
	private final String label;
	private final int type;
	private final int widgetId;
	private final boolean darkTheme;

	/**
	 * Nothing is checked here: null strings and any type value are kept as given.
	 */
	public WidgetInfo(String accountId, String folder, String label, int type, int widgetId, boolean darkTheme) {
		this.accountId = accountId;
		this.folder = folder;
		this.label = label;
		this.type = type;
		this.widgetId = widgetId;
		this.darkTheme = darkTheme;
	}

	/** the account id, "smartInbox_ID" for the smart inbox, null while the widget is not configured */
	public String getAccountId() {
		return accountId;
	}

	public String getFolder() {
		return folder;
	}

	public String getLabel() {
		return label;
	}

	public int getType() {
		return type;
	}

	public int getWidgetId() {
		return widgetId;
	}

	public boolean isDarkTheme() {
		return darkTheme;
	}
}
