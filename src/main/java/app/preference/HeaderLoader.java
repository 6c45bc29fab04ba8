/*
 * Parses a preference-headers XML resource into Header objects appended to the caller's list. load
 * first skips to the root start tag and rejects any root other than preference-headers. It then
 * walks the root's descendants and builds one Header from the android-namespace attributes of each
 * header element. It also consumes that header's subtree to collect extra bundles and an intent.
 * XML and I/O failures are rethrown as unchecked RuntimeException.
 */
package app.preference;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a {@code <preference-headers>} resource: each {@code <header>} with its android: attributes,
 * its {@code <extra>} arguments and an optional {@code <intent>}.
 */
public final class HeaderLoader {
   /**
    * Namespace URI every attribute is looked up under; an attribute written without this namespace
    * is not read.
    */
   public static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

   private HeaderLoader() {
   }

   public static void load(Context context, XmlResourceParser parser, ArrayList target) {
      Resources resources = context.getResources();
      AttributeSet attrs = Xml.asAttributeSet(parser);
      try {
         int type;
         // Skips the prolog (declaration, comments, whitespace) to the first start tag; an empty
         // document stops at END_DOCUMENT, where getName is null, so the check below throws.
         while ((type = parser.next()) != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG) {
         }
         if (!"preference-headers".equals(parser.getName())) {
            throw new RuntimeException("XML document must start with <preference-headers> tag; found" + parser.getName() + " at " + parser.getPositionDescription());
         }
         int outerDepth = parser.getDepth();
         // Ends at the root's own end tag: deeper end tags pass because their depth exceeds
         // outerDepth, so header elements nested inside other elements are still found.
         while ((type = parser.next()) != XmlPullParser.END_DOCUMENT && (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth)) {
            if (type != XmlPullParser.START_TAG || !"header".equals(parser.getName())) {
               continue;
            }
            Header header = new Header();
            // -1 marks a header with no id resource.
            header.id = parser.getAttributeResourceValue(ANDROID_NS, "id", -1);
            header.titleRes = parser.getAttributeResourceValue(ANDROID_NS, "title", 0);
            // A resource reference wins; the literal title text is read only when there is no
            // resource id, so at most one of titleRes and title is set.
            if (header.titleRes == 0) {
               header.title = parser.getAttributeValue(ANDROID_NS, "title");
            }
            header.summaryRes = parser.getAttributeResourceValue(ANDROID_NS, "summary", 0);
            if (header.summaryRes == 0) {
               header.summary = parser.getAttributeValue(ANDROID_NS, "summary");
            }
            int breadCrumbTitleRes = parser.getAttributeResourceValue(ANDROID_NS, "breadCrumbTitle", 0);
            // Unlike title and summary, the bread crumb title is resolved to text here instead of
            // keeping its resource id.
            header.breadCrumbTitle = breadCrumbTitleRes != 0 ? resources.getText(breadCrumbTitleRes) : parser.getAttributeValue(ANDROID_NS, "breadCrumbTitle");
            header.breadCrumbShortTitle = parser.getAttributeResourceValue(ANDROID_NS, "breadCrumbShortTitle", 0);
            header.iconRes = parser.getAttributeResourceValue(ANDROID_NS, "icon", 0);
            header.fragment = parser.getAttributeValue(ANDROID_NS, "fragment");
            Bundle extras = new Bundle();
            // The inner loop consumes everything up to this header's end tag, so extras and
            // intents at any depth inside it are read, and the outer loop resumes after the
            // header.
            int headerDepth = parser.getDepth();
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT && (type != XmlPullParser.END_TAG || parser.getDepth() > headerDepth)) {
               if (type != XmlPullParser.START_TAG) {
                  continue;
               }
               if ("extra".equals(parser.getName())) {
                  // attrs is a view of the same parser, so parseBundleExtra reads the attributes
                  // of the extra tag the parser currently sits on.
                  resources.parseBundleExtra("extra", attrs, extras);
               } else if ("intent".equals(parser.getName())) {
                  // parseIntent consumes the intent element; a second intent in one header
                  // replaces the first.
                  header.intent = Intent.parseIntent(resources, parser, attrs);
               }
            }
            // A header without extras keeps fragmentArguments unset rather than holding an empty
            // Bundle.
            if (extras.size() > 0) {
               header.fragmentArguments = extras;
            }
            // Headers are appended in document order after any entries already in target.
            target.add(header);
         }
      } catch (XmlPullParserException | IOException e) {
         throw new RuntimeException("Error parsing headers", e);
      }
   }
}
