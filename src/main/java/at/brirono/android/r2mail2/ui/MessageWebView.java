/*
 * Renders mail bodies in a WebView. Plain text is wrapped in a minimal HTML page, and HTML is
 * either sanitized with jsoup whitelists or flattened to wrapped plain text with a numbered link
 * list. Every path ends in loadDataWithBaseURL. The text paths also pass through blockquote, which
 * turns lines starting with ">" or "&gt;" markers into nested, colour-coded blockquote elements
 * using quoteLevel and getQuoteColor. The loadRemoteContent flag is fixed at construction and read
 * in two places: by configure, which blocks network loads, and by the HTML sanitizer, which
 * decides whether img sources may use http or https. No constructor calls configure, so callers
 * invoke it themselves.
 */
package at.brirono.android.r2mail2.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import at.brirono.android.r2mail2.R;
import at.brirono.android.r2mail2.R2Mail2;
import at.brirono.android.r2mail2.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

public class MessageWebView extends WebView {

    // HTML Blockquote Style
    private static final String HTML_BLOCKQUOTE_START   = "<blockquote class=\"gmail_quote\" style=\"margin: 0pt 0pt 1ex 0.8ex; border-left: 1px solid $$COLOR$$; padding-left: 1ex;\">";
    /**
     * Placeholder inside HTML_BLOCKQUOTE_START that blockquote replaces with the colour for each
     * nesting depth, so each level gets its own left border colour.
     */
    private static final String HTML_BLOCKQUOTE_COLOR_TOKEN  = "$$COLOR$$";
    private static final String HTML_BLOCKQUOTE_END     = "</blockquote>";

    /**
     * False unless set by the (Context, boolean) constructor; while false, configure blocks
     * network loads and htmlToHtml allows only file: image sources.
     */
    private boolean loadRemoteContent = false;

    /**
     * Border colours indexed by nesting depth from 0, so the outermost quote gets the first entry;
     * depths past the 19th entry fall back to #ccc in getQuoteColor.
     */
    private final String QUOTE_COLORS[] = new String[] {
            "#e65157",
            "#95c26f",
            "#53badc",
            "#f2a82d",
            "#e484e2",
            "#84e4df",
            "#8e61b1",
            "#dc4f22",
            "#d9d02f",
            "#637b55",
            "#bfa669",
            "#f89696",
            "#8e0000",
            "#449def",
            "#7d8a96",
            "#9ea406",
            "#860488",
            "#feffff",
            "#000000"
    };
    
    public MessageWebView(Context context) {
        super(context);
    }
    
    public MessageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MessageWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * The only constructor that can enable remote content; the flag has to be set before configure
     * reads it.
     */
    public MessageWebView(Context context, boolean loadRemoteContent){
        super(context);
        this.loadRemoteContent = loadRemoteContent;
    }
    
    /**
     * Applies scrolling, zoom and layout settings and installs the WebView client. Caching is off,
     * JavaScript stays disabled, and network loads are blocked unless loadRemoteContent is true.
     */
    public void configure(){
        setVerticalScrollBarEnabled(true);
        setVerticalScrollbarOverlay(true);
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setLongClickable(true);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        WebSettings settings = getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBlockNetworkLoads(!loadRemoteContent);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // NARROW_COLUMNS is the fallback; enableAutosizing replaces it with TEXT_AUTOSIZING on API
        // 19 and later, so this call must stay before that one.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        enableAutosizing(settings);
        disableDisplayZoomControls();
        disableOverscrolling();
        setWebViewClient(MessageWebViewClient.newInstance());
    }
    
    /**
     * Builds a browsable ACTION_VIEW intent for the URI, tagged with this app's package name as
     * the browser application id and asking for a new tab.
     */
    private Intent createBrowserViewIntent(Uri uri, Context context) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        final String EXTRA_APPLICATION_ID = "com.android.browser.application_id";
        browserIntent.putExtra(EXTRA_APPLICATION_ID, context.getPackageName());
        browserIntent.putExtra("create_new_tab", true);
        return browserIntent;
    }
    
    /**
     * On API 11 and later, the on-screen zoom buttons are shown only when the device lacks
     * multitouch; a device with multitouch gets setDisplayZoomControls(false).
     */
    private void disableDisplayZoomControls() {
        if (Build.VERSION.SDK_INT >= 11) {
            boolean hasMultiTouch = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
            getSettings().setDisplayZoomControls(!hasMultiTouch);
        }
    }
    
    private void disableOverscrolling() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        }
    }
    
    /**
     * Swallows IllegalArgumentException, so a rejected TEXT_AUTOSIZING leaves the NARROW_COLUMNS
     * algorithm set earlier by configure.
     */
    private void enableAutosizing(WebSettings settings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 4.4+
            try {
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            } catch (IllegalArgumentException e) {
                
            }
        }
    }
    
    public void loadHTMLString(String contentString, boolean toPlainText) {
        String data;
        if (toPlainText) {
            data = htmlToText(contentString);
            loadDataWithBaseURL("http://", data, "text/html", "utf-8", null);
        } else {
            data = htmlToHtml(contentString);
            loadDataWithBaseURL("http://" , data, "text/html", "utf-8", null);
        }
    }
    
    public void loadTEXTString(String contentString) {
        String data = textToHtml(contentString);
        loadDataWithBaseURL("http://", data, "text/html", "utf-8", null);
    }
    
    
    /**
     * Wraps the text in a page with a device-width viewport, adding an override stylesheet of
     * light text on black when the dark theme is active. A null contentText yields an empty body.
     * The whole page then goes through blockquote, so quote markers at line starts become nested
     * blockquotes.
     */
    private String textToHtml(String contentText){
        StringBuffer buffer = new StringBuffer();
        buffer.append("<html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width\"/>");
        
        if (R2Mail2.THEME_ID == R.style.R2Mail2Dark) {
            buffer.append("<style type=\"text/css\">"
                    + "* { background: black !important; color: #F3F3F3 !important }"
                    + ":link, :link * { color: #CCFF33 !important }"
                    + ":visited, :visited * { color: #551A8B !important }"
                    + "</style> ");
        }
        
        buffer.append("</head><body>");
        if (contentText != null) {
            Util.appendTextToHTML(contentText, buffer);
        }   
        buffer.append("</body></html>");
        String content = buffer.toString();
        content = blockquote(content);
        return content;
    }
    
    /**
     * Sanitizes head and body separately. The head keeps only meta, base, style and title with a
     * few attributes, while the body uses jsoup's relaxed list plus class and id on every tag. The
     * cleaned fragments are written back into a clone of the parsed document, so attributes of the
     * html element survive apart from manifest.
     */
    private String htmlToHtml(String html) {
        String res;
        try{
            Whitelist htmlHeaderWhitelist = Whitelist.none();
            htmlHeaderWhitelist.addTags("meta"  , "base", "style", "title");
            htmlHeaderWhitelist.addAttributes("meta", "name", "content", "charset", "dir", "lang");
            htmlHeaderWhitelist.addAttributes("style", "type", "dir", "lang", "title", "media");
            htmlHeaderWhitelist.addAttributes("title", "dir", "lang");
            htmlHeaderWhitelist.addAttributes("base", "href", "target");
            
            Whitelist htmlBodyWhitelist = Whitelist.relaxed();
            htmlBodyWhitelist.addAttributes(":all", "class", "id");
            
            // With remote content off, http and https are removed from img src and the next line
            // leaves file as the only allowed scheme; with it on, http, https and file are all
            // accepted.
            if(!loadRemoteContent){
                htmlBodyWhitelist.removeProtocols("img", "src", "http", "https");
            }    
            htmlBodyWhitelist.addProtocols("img", "src", "file");
            
            Document doc = Jsoup.parse(html);
            String filteredHeadHtml = Jsoup.clean(doc.head().html(), htmlHeaderWhitelist);
            String filteredHtmlBodyHtml = Jsoup.clean(doc.body().html(), htmlBodyWhitelist);
            
            Document filteredDoc = doc.clone();
            
            filteredDoc.head().html(filteredHeadHtml);
            filteredDoc.body().html(filteredHtmlBodyHtml);
            // html should have no manifest attribute
            filteredDoc.selectFirst("html").removeAttr("manifest");
            // try to remove all meta-tags refreshing the page after x seconds
            for(Element metaTag : filteredDoc.head().select("meta[content~=(?i)url]")){
               // The selector matches case-insensitively anywhere in the content attribute, so a
               // value like "0; URL=..." is caught, and so is any other meta whose content
               // contains "url".
               metaTag.remove();
            }
            
            res = filteredDoc.outerHtml();
        } catch (Exception e) {
            // Any failure in parsing or cleaning sends the raw input through the plain-text page
            // builder instead.
            res = textToHtml(html);
        }
        
        return res;
    }
    
    /**
     * Numbers each link in document order and rewrites its text in place. An anchor with text
     * "site" becomes "site[0]", an empty one becomes "(Link [0])", and "[0] - " plus the abs:href
     * value is queued for a trailing Links: section. The body is then flattened by
     * FormattingVisitor and wrapped by textToHtml.
     */
    private String htmlToText(String html) {
        ArrayList<String> links = new ArrayList<String>();
        Document doc = Jsoup.parse(html);
        Elements select = doc.select("a[href]");
        
        int linkId = 0;
        for (Element el : select) {
            // jsoup's abs: prefix resolves the href against the document's base URI and gives an
            // empty string when it cannot, so relative links may be listed with no URL.
            links.add("[" + linkId + "] - " + el.attr("abs:href"));
            if(el.text().isEmpty())
                el.html("(Link " + "["+linkId+"]" + ")");
            else
                el.html(el.text() + "["+linkId+"]");
            linkId++;
        }
        
        StringBuffer buffer = new StringBuffer();
        FormattingVisitor formattingVisitor = new FormattingVisitor();
        NodeTraversor.traverse(formattingVisitor, doc.body());
        buffer.append(formattingVisitor.toString());
        
        // The Links: header is written only when at least one anchor had an href.
        if (links.size() > 0){
            buffer.append("\n\n");
            buffer.append("Links:");
            buffer.append("\n");
        }
        for (String link : links) {
            buffer.append(link);
            buffer.append("\n");
        }
        
        String text = buffer.toString();
        return textToHtml(text);
    }
    
    /**
     * Returns the palette entry for depths 0 to 18, and #ccc for a negative or larger depth such
     * as 19.
     */
    private String getQuoteColor(int quoteLevel) {
        if (quoteLevel < QUOTE_COLORS.length && quoteLevel >= 0) {
            return QUOTE_COLORS[quoteLevel];
        }
        return "#ccc";
    }
    
    /**
     * Returns the number of leading quote markers, or 0 when the line is not a quote. ">> text"
     * gives 2, and "&gt;&gt; x" gives 8/4 = 2. A marker followed by anything other than a space or
     * line end counts as 0.
     */
    private int quoteLevel(String line) {
        // Plain text
        if (line.startsWith(">")) {
            // Starts at index 1 because index 0 is the first '>'; the index of the first space
            // then equals the marker count.
            for (int i = 1; i < line.length(); ++i) {
                if (line.codePointAt(i) == ' ') {
                    return i;
                } else if (line.codePointAt(i) == '>') {
                    continue;
                } else if (line.codePointAt(i) == '\r' || line.codePointAt(i) == '\n'){
                    return i;
                } else {
                    return 0;
                }
            }
            // Reached when the line is nothing but '>' characters, such as ">>". blockquote reads
            // lines with readLine, which strips terminators, so such a line counts as unquoted.
            return 0;
        }

        // HTML escaped quote markers, each "&gt;" is four characters wide
        if (line.startsWith("&gt;")) {
            // Starts after the first "&gt;". The marker run ends at a space, "=20" or a br tag:
            // "&gt;&gt;<br>" reaches i = 8 and returns 2, while "&gt;x" gives 0.
            for (int i = 4; i < line.length(); ++i) {
                if (line.codePointAt(i) == ' ') {
                    // i is the offset just past the last "&gt;", so i/4 is the marker count.
                    return i / 4;
                } else if (line.length() > i+2 && line.startsWith("=20", i)) {
                    return i / 4;
                } else if (line.length() > (i+3) && line.startsWith("&gt;", i)){
                    // Together with the loop's ++i, this skips the four characters of one "&gt;".
                    i = i+3;
                } else if (line.length() > (i+3) && line.startsWith("<br>", i)){
                    return i / 4;
                } else if (line.length() > (i+5) && line.startsWith("<br />", i)){
                    return i / 4;
                } else if (line.length() > (i+4) && line.startsWith("<br/>", i)){
                    return i / 4;
                } else {
                    return 0;
                }
            }
        }
        
        // Also reached when an escaped line holds only markers, such as "&gt;&gt;", because the
        // loop runs out without meeting a terminator.
        return 0;
    }
    
    /**
     * Walks the page line by line, comparing each line's quote depth with the previous one. A rise
     * of n opens n blockquotes coloured by the depths passed through, a fall of n appends the line
     * and then closes n, and equal depth just appends. For example, going from 0 to 2 opens
     * blockquotes coloured QUOTE_COLORS[0] then QUOTE_COLORS[1]. Lines are joined without their
     * terminators.
     */
    private String blockquote(String html) {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = new BufferedReader(new StringReader(html));
        try {
            String line = null;
            int oldLevel = 0;
            while ((line = reader.readLine()) != null) {
                int level = quoteLevel(line);
                if (level > oldLevel) {
                    for (int i = 0; i < (level - oldLevel); ++i) {
                        sb.append(HTML_BLOCKQUOTE_START.replace(HTML_BLOCKQUOTE_COLOR_TOKEN, getQuoteColor(oldLevel + i)));
                    }
                    
                    // Strips the whole leading run of ">" or "&gt;" markers and, when present, one
                    // space after it.
                    sb.append(line.replaceAll("^(>|&gt;){1,} |^(>|&gt;){1,}", ""));
                } else if (level < oldLevel) {
                    sb.append(line.replaceAll("^(>|&gt;){1,} |^(>|&gt;){1,}", ""));
                    for (int i = 0; i < (oldLevel - level); ++i) {
                        sb.append(HTML_BLOCKQUOTE_END);
                    }
                } else {
                    sb.append(line.replaceAll("^(>|&gt;){1,} |^(>|&gt;){1,}", ""));
                }
                oldLevel = level;
            }
            
            return sb.toString();
        } catch (IOException e) {
            return html;
        }
    }
    
    /**
     * Flattens a DOM subtree into text as NodeTraversor visits it. head emits text and opening
     * separators, tail emits closing newlines, and append soft-wraps everything at 80 columns.
     * toString returns the collected text once traversal is done.
     */
    private class FormattingVisitor implements NodeVisitor {
        private static final int maxWidth = 80;
        private int width = 0;
        private final StringBuilder accum = new StringBuilder();
        
        // hit when the node is first seen
        @Override
        public void head(Node node, int depth) {
            // A list item starts a new line with a " * " bullet, dt is indented two spaces, and p,
            // h1 to h5 and tr start a new line; h6 and other tags add nothing here.
            String name = node.nodeName();
            if (node instanceof TextNode)
                append(((TextNode) node).text());
            else if (name.equals("li"))
                append("\n * ");
            else if (name.equals("dt")) {
                append("  ");
            } else if (StringUtil.in(name, "p", "h1", "h2", "h3", "h4", "h5", "tr")) {
                append("\n");
            }
        }
        
        // hit when all of the node's children (if any) have been visited
        @Override
        public void tail(Node node, int depth) {
            String name = node.nodeName();
            // br, dd, dt, p and h1 to h5 end with a newline, so a p gets one newline before and
            // one after, while tr only gets the leading one.
            if (StringUtil.in(name, "br", "dd", "dt", "p", "h1", "h2", "h3", "h4", "h5")) {
                append("\n");
            }
        }
        
        // appends text to the string builder, with a word width
        // limit of maxWidth of each line, based on the approximate screen width of the phone.
        private void append(String text) {
            // width counts characters since the last line break, but only text that begins with a
            // newline resets it; newlines inside text nodes do not.
            if (text.startsWith("\n")) {
                width = 0;
            }   // reset counter if starts with a newline. only from
            // formats above, not in natural text
            
            if (text.equals(" ") &&
                    (accum.length() == 0 || StringUtil.in(accum.substring(accum.length() - 1), " ", "\n"))) {
                return; // don't accumulate long runs of empty spaces
            }
            
            // Wrapping splits on whitespace and places words one by one, adding a space after
            // every word but the last. At width 75, "hello world" (11 chars) overflows: "hello "
            // would reach 81, so a newline is written and width becomes 6, then "world" brings it
            // to 11. A single word longer than 80 stays unbroken on its own line.
            if (text.length() + width > maxWidth) { // won't fit, needs to wrap
                String words[] = text.split("\\s+");
                for (int i = 0; i < words.length; i++) {
                    String word = words[i];
                    boolean last = i == words.length - 1;
                    if (!last)
                    // insert a space if not the last word
                        word = word + " ";
                    if (word.length() + width > maxWidth) { // wrap and reset counter
                        accum.append("\n").append(word);
                        width = word.length();
                    } else {
                        accum.append(word);
                        width += word.length();
                    }
                }
            } else { // fits as is, without need to wrap text
                accum.append(text);
                width += text.length();
            }
        }
        
        @Override
        public String toString() {
            return accum.toString();
        }
    }//END CLASS FORMATTING VISITOR
}//END CLASS WEB VIEW
