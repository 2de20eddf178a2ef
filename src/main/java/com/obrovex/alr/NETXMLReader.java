/*
 * Converts an Atom/OPDS feed, delivered tag by tag through startTag, characters and endTag from an
 * XmlPullParser, into library items appended to AlReader3GridNet.arrLoaded. The bitmask in state
 * records which elements are open. The shared StringBuilder sb collects their text until the
 * matching end tag cleans it with prepareText and stores it in a per-entry field. Closing an entry
 * that carried at least one link turns the collected fields into one OneLibraries item and resets
 * them. Feed-level next and search links and the feed title are handled outside entries, and
 * endDocument, called after the last tag, adds a next-page item when a next link was seen.
 */
package com.obrovex.alr;

import android.text.Html;
import android.text.Spanned;

import com.obrovex.alreader.R;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class NETXMLReader {
	final static private String TAG_ENTRY = "entry";
	final static private String TAG_TITLE = "title";
	final static private String TAG_LANGUAGE = "language";
	final static private String TAG_ISSED = "issued";
	final static private String TAG_SUMMARY = "summary";
	final static private String TAG_CONTENT = "content";
	final static private String TAG_CATEGORY = "category";
	final static private String TAG_LINK = "link";
	final static private String TAG_ID = "id";
	final static private String TAG_AUTHOR = "author";
	final static private String TAG_NAME = "name";
	
	final static private String ATTR_LABEL = "label";
	final static private String ATTR_REL = "rel";
	final static private String ATTR_TYPE = "type";
	final static private String ATTR_HREF = "href";

	/**
	 * Set from the type attribute of the most recently opened text element; when true, nested tags
	 * are copied into sb as markup and the text is converted with Html.fromHtml at the end tag.
	 */
	private boolean isPresentHTML 	= false;
	private String 			LinkNext	= null;
	private String			Id			= null;
	private String			Title		= null;
	private String			Content0	= null;
	private String			Content1	= null;
	private ArrayList<OneLibrariesLink> Link = new ArrayList<OneLibrariesLink>();
	private ArrayList<String>		Authors0	= new ArrayList<String>();
	private ArrayList<String>		Ganre		= new ArrayList<String>();
	private String			Lang	= null;
	private String			Year	= null;

    /**
     * Single-bit flags ORed into state. STATE_ENTRY is the highest and all other flags sum to
     * 4080, so state > STATE_ENTRY holds exactly when an entry is open together with at least one
     * child flag.
     */
    private final static int STATE_ENTRY	= 4096;
	private final static int STATE_AUTHOR	= 64;
	private final static int STATE_NAME		= 128;
	private final static int STATE_TITLE	= 16;
	private final static int STATE_CONTENT	= 32;
	private final static int STATE_SUMMARY	= 512;
	private final static int STATE_ID		= 256;
	private final static int STATE_ISSED	= 2048;
	private final static int STATE_LANGUAGE	= 1024;
	
	
	/**
	 * Text buffer shared by all elements; each text element clears it on start and reads it on
	 * end.
	 */
	StringBuilder sb = new StringBuilder();
		
	int state = 0;
	private final OneHistoryLibrary activeLib;
	public NETXMLReader(OneHistoryLibrary alib) {
		activeLib = alib;
	}
	
	/**
	 * Normalizes whitespace in place and reports whether any text remains. With fullFilter every
	 * control character below 32 becomes a space; otherwise only tabs do, so line breaks in
	 * content and summary survive. Double spaces are then removed one at a time, and a single
	 * leading and trailing space is trimmed. For example "  a\n b " with fullFilter becomes "  a
	 * b ", then " a b ", then "a b".
	 */
	private static boolean prepareText(StringBuilder s, boolean fullFilter) {
		if (s == null) return false;
		
		if (fullFilter) {
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) < 32) s.setCharAt(i, ' ');
			}
		} else {
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == '\t') s.setCharAt(i, ' ');
			}
		}
		while (true) {
			int pos = s.indexOf("  ");
			if (pos == -1)
				break;
			s.deleteCharAt(pos);
    	}
		if (s.length() > 0 && s.charAt(0) == ' ')
			s.deleteCharAt(0);
		if (s.length()-1 >= 0 && s.charAt(s.length()-1) == ' ')
			s.deleteCharAt(s.length()-1);

		return s.length() >= 1;
	}
	
	public void startTag(XmlPullParser xpp) {

        String n = xpp.getName();
		if (n == null)
			return;

		// Drops any namespace prefix so that "atom:entry" matches "entry".
		int pos = n.indexOf(':');
		if (pos != -1)
			n = n.substring(pos+1);
		
		if (n.contentEquals(TAG_ENTRY)) {
			// Each new entry starts with empty fields, so nothing from the previous entry carries
			// over.
			state |= STATE_ENTRY;
			
			Year = null;
			Lang = null;
			Content0 = Content1 = null;
			Title = Id = null;
			Link.clear();
			Authors0.clear();
			Ganre.clear();
			return;
		} 

		// While inside an author element only its name child is recognized; every other tag there
		// is ignored.
		if (!(state == (STATE_ENTRY | STATE_AUTHOR))) {
			if ((state & STATE_ENTRY) == STATE_ENTRY) {
				if (n.contentEquals(TAG_AUTHOR)) {
					state |= STATE_AUTHOR;
					sb.setLength(0);

					n = xpp.getAttributeValue(null,ATTR_TYPE);
					// Only the "text/html" and "xhtml" types mark the element's text as markup.
					isPresentHTML = (n != null) && (n.contentEquals("text/html") || n.contentEquals("xhtml"));
				} else if (n.contentEquals(TAG_TITLE)) {
					state |= STATE_TITLE;
					sb.setLength(0);
					
					n = xpp.getAttributeValue(null,ATTR_TYPE);
					isPresentHTML = (n != null) && (n.contentEquals("text/html") || n.contentEquals("xhtml"));
				} else if (n.contentEquals(TAG_LANGUAGE)) {
					state |= STATE_LANGUAGE;
					sb.setLength(0);
					
					n = xpp.getAttributeValue(null,ATTR_TYPE);
					isPresentHTML = (n != null) && (n.contentEquals("text/html") || n.contentEquals("xhtml"));
				} else if (n.contentEquals(TAG_ISSED)) {
					state |= STATE_ISSED;
					sb.setLength(0);
					
					n = xpp.getAttributeValue(null,ATTR_TYPE);
					isPresentHTML = (n != null) && (n.contentEquals("text/html") || n.contentEquals("xhtml"));
				} else if (n.contentEquals(TAG_TITLE)) {
					state |= STATE_TITLE;
					sb.setLength(0);
					
					n = xpp.getAttributeValue(null,ATTR_TYPE);
					isPresentHTML = (n != null) && (n.contentEquals("text/html") || n.contentEquals("xhtml"));
				} else if (n.contentEquals(TAG_CONTENT)) {
					sb.setLength(0);
					state |= STATE_CONTENT;
					
					n = xpp.getAttributeValue(null,ATTR_TYPE);
					isPresentHTML = (n != null) && (n.contentEquals("text/html") || n.contentEquals("xhtml"));
				} else if (n.contentEquals(TAG_SUMMARY)) {
					sb.setLength(0);
					state |= STATE_SUMMARY;
					n = xpp.getAttributeValue(null,ATTR_TYPE);
					isPresentHTML = (n != null) && (n.contentEquals("text/html") || n.contentEquals("xhtml"));
				} else if (n.contentEquals(TAG_CATEGORY)) {
					// Each category label becomes one genre; empty or missing labels are skipped.
					n = xpp.getAttributeValue(null,ATTR_LABEL);
					if (n != null && n.length() > 0)
						Ganre.add(n);
				} else if (n.contentEquals(TAG_LINK)) {
					Link.add(OneLibrariesLink.addOPDSLink(xpp.getAttributeValue(null,ATTR_HREF),
							xpp.getAttributeValue(null,ATTR_TYPE),
							xpp.getAttributeValue(null,ATTR_REL),
							xpp.getAttributeValue(null,"title")));
				} else if (n.contentEquals(TAG_ID)) {
					state |= STATE_ID;
				} else if (isPresentHTML)
					sb.append("<"+n+">");
                
			} else if (n.contentEquals(TAG_LINK)) {
				String rel = xpp.getAttributeValue(null,ATTR_REL);
				String type = xpp.getAttributeValue(null,ATTR_TYPE);
				String href = xpp.getAttributeValue(null,ATTR_HREF);

				// Feed-level links lacking any of href, rel or type are ignored.
				if (href == null || rel == null || type == null) return;
				
				if (rel.contentEquals("next") && type.contains("application/atom+xml")) {
					LinkNext = xpp.getAttributeValue(null,ATTR_HREF);
				}
				// A search item is added only while the history holds exactly one element.
				if (rel.contentEquals("search") && AlReader3GridNet.arrHistory.size() == 1 &&
						type.contains("application/atom+xml")) {

					OneLibraries l = OneLibraries.addOPDS(AlApp.main_resource.getString(R.string.netlib_linksearch),
								activeLib.parent, null, AlApp.main_resource.getString(R.string.hintnetlib_linksearch),
									null, null);
					OneLibraries.AddOPDSLinkSpecial(l, href, 7);
					OneLibraries.verifyLink(l);
					AlReader3GridNet.arrLoaded.add(l);
				}
			} else if (n.contentEquals(TAG_TITLE)) {
				// A title outside any entry is the feed's own title, collected with STATE_TITLE as
				// the only flag.
				n = xpp.getAttributeValue(null,ATTR_TYPE);
				isPresentHTML = (n != null) && 	(n.contentEquals("text/html") || n.contentEquals("xhtml"));
				sb.setLength(0);
				state |= STATE_TITLE;
			}
		} else if (n.contentEquals(TAG_NAME)) {
			// Only the name child of an author collects text; endTag adds it to the author list.
			state |= STATE_NAME;
			sb.setLength(0);
		}
	}
	
	public void endTag(XmlPullParser xpp) {
		String n = xpp.getName();
		if (n == null)
			return;

		int pos = n.indexOf(':');
		if (pos != -1)
			n = n.substring(pos+1);
		
		if (n.contentEquals(TAG_ENTRY)) {
            state &= ~STATE_ENTRY;

			// Entries without any link produce no item, but their fields are still reset below.
			if (Link.size() > 0) {

				// The summary stands in when no content was given.
				if (Content0 == null && Content1 != null) Content0 = Content1;
				// Year and then language are inserted at the front of the genre list, so genres
				// ["Fiction"] with year "2001" and language "en" become ["EN", "2001", "Fiction"].
				if (Year != null)
					Ganre.add(0,Year);
				if (Lang != null)
					Ganre.add(0,Lang.toUpperCase());

				// The first author is passed separately, alongside the joined author string.
				final OneLibraries lib = OneLibraries.addOPDS(Title, activeLib.parent, Content0,
						OneLibraries.getAuthorString(Authors0),
						(Authors0 != null && Authors0.size() > 0) ? Authors0.get(0) : null,
						OneLibraries.getAuthorString(Ganre));

				for (OneLibrariesLink ll : Link)
					OneLibraries.AddOPDSLink(lib, ll.adress, ll.attr, ll.rel, ll.title);
				OneLibraries.verifyLink(lib);
				AlReader3GridNet.arrLoaded.add(lib);
			}

			Year = null;
			Lang = null;
			Content0 = Content1 = null;
			Title = Id = null;
			Link.clear();
			Authors0.clear();
			Ganre.clear();
		} else if (state == (STATE_ENTRY | STATE_AUTHOR | STATE_NAME)) {
			// Reached only while an entry, an author and its name are open; names that are empty
			// after cleaning are not added.
			if (n.contentEquals(TAG_NAME)) {
				if (prepareText(sb, true)) Authors0.add(sb.toString());
				state &= ~ STATE_NAME;
			}
		} else if (state > STATE_ENTRY) {
            // state > STATE_ENTRY means an entry plus some child element is open, as the flag
            // values guarantee.
            if (n.contentEquals(TAG_AUTHOR)) state &= ~ STATE_AUTHOR;
            else if (n.contentEquals(TAG_TITLE)) {
            	// Markup is converted to plain text; if the conversion throws, the raw collected
            	// text is kept.
            	if (isPresentHTML) {
					try {
						Spanned s = Html.fromHtml(sb.toString());
						sb.setLength(0);
						sb.append(s.toString());
					} catch (Exception e) {}
				}
            	if (prepareText(sb, true))
            		Title = sb.toString();
            	state &= ~ STATE_TITLE;
			} else if (n.contentEquals(TAG_LANGUAGE)) {
            	if (isPresentHTML) {
					try {
						Spanned s = Html.fromHtml(sb.toString());
						sb.setLength(0);
						sb.append(s.toString());
					} catch (Exception e) {}
				}
            	if (prepareText(sb, true)) Lang = sb.toString();
            	state &= ~ STATE_LANGUAGE;
			} else if (n.contentEquals(TAG_ISSED)) {
            	if (isPresentHTML) {
					try {
						Spanned s = Html.fromHtml(sb.toString());
						sb.setLength(0);
						sb.append(s.toString());
					} catch (Exception e) {}
				}
            	if (prepareText(sb, true)) Year = sb.toString();
            	state &= ~ STATE_ISSED;
			} else if (n.contentEquals(TAG_CONTENT)) {
            	if (isPresentHTML) {
					try {
						Spanned s = Html.fromHtml(sb.toString());
						sb.setLength(0);
						sb.append(s.toString());
					} catch (Exception e) {}
				}
            	// Content and summary keep their line breaks because prepareText runs here without
            	// the full filter.
            	if (prepareText(sb, false))
            		Content0 = sb.toString();
            	state &= ~STATE_CONTENT;
			} else if (n.contentEquals(TAG_SUMMARY)) {
            	if (isPresentHTML) {
					try {
						Spanned s = Html.fromHtml(sb.toString());
						sb.setLength(0);
						sb.append(s.toString());
					} catch (Exception e) {}
				}
            	if (prepareText(sb, false))
            		Content1 = sb.toString();
            	state &= ~STATE_SUMMARY;
			} else if (n.contentEquals(TAG_ID)) {
				if (prepareText(sb, true)) Id = sb.toString();
            	state &= ~STATE_ID;
			 } else if (isPresentHTML)
					sb.append("</"+n+">");
        } else if (state == STATE_TITLE) {
			// state equals STATE_TITLE only for a title outside any entry.
			if (isPresentHTML) {
				try {
					Spanned s = Html.fromHtml(sb.toString());
					sb.setLength(0);
					sb.append(s.toString());
				} catch (Exception e) {}
			}

			if (prepareText(sb, true)) {
				// The feed title names the single history element's parent, and only when that
				// title is still unset.
				if (AlReader3GridNet.arrHistory.size() == 1 && AlReader3GridNet.arrHistory.get(0).parent.title == null)
					AlReader3GridNet.arrHistory.get(0).parent.title = sb.toString();
			}
			state &= ~STATE_TITLE;
		}
	}
	
	public void characters(XmlPullParser xpp) {
		// Inside an entry, text is collected only while a child flag is set, so text directly
		// under entry is ignored.
		if (state > STATE_ENTRY || state == STATE_TITLE)
			sb.append(xpp.getText());
	}
	
	public void endDocument() {
		// LinkNext holds the last next link seen, so at most one next-page item is added.
		if (LinkNext != null) {
			OneLibraries l = OneLibraries.addOPDS(AlApp.main_resource.getString(R.string.netlib_nextpage),
					activeLib.parent, null, AlApp.main_resource.getString(R.string.hintnetlib_nextpage), null, null);
			OneLibraries.AddOPDSLinkSpecial(l, LinkNext, 4);
			OneLibraries.verifyLink(l);
			AlReader3GridNet.arrLoaded.add(l);
		}
	}
	
}
