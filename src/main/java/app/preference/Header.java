/*
 * Holds one preference header's display text, resource ids, target fragment, intent and extras,
 * and moves it across a Parcel. writeToParcel and HeaderCreator.createFromParcel walk the fields
 * in the same fixed order. Any field added, removed or reordered in one must change the same way
 * in the other, or every later field is read from the wrong position.
 */
package app.preference;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

public final class Header implements Parcelable {
   public static final HeaderCreator CREATOR = new HeaderCreator();
   public CharSequence title;
   public int titleRes;
   public CharSequence breadCrumbTitle;
   public int iconRes;
   public CharSequence summary;
   public int summaryRes;
   public int breadCrumbShortTitle;
   public String fragment;
   public Bundle fragmentArguments;
   public Intent intent;
   public Bundle extras;
   public int id;

   /**
    * -1 marks a header with no assigned id; createFromParcel uses this constructor and then
    * overwrites id.
    */
   public Header() {
      this.id = -1;
   }

   // Unlike the no-argument constructor, this one leaves id at 0.
   public Header(int unused) {
   }

   public int describeContents() {
      return 0;
   }


   public void writeToParcel(Parcel dest, int flags) {
      Objects.requireNonNull(dest, "parcel");
      dest.writeInt(this.id);
      dest.writeInt(this.iconRes);
      CREATOR.getClass();
      TextUtils.writeToParcel(this.title, dest, flags);
      dest.writeInt(this.titleRes);
      TextUtils.writeToParcel(this.summary, dest, flags);
      dest.writeInt(this.summaryRes);
      TextUtils.writeToParcel(this.breadCrumbTitle, dest, flags);
      dest.writeInt(this.breadCrumbShortTitle);
      dest.writeString(this.fragment);
      dest.writeBundle(this.fragmentArguments);
      // A 1 or 0 flag comes before the intent so the reader knows whether intent data follows; a
      // null intent writes only the 0.
      Intent intent = this.intent;
      if (intent != null) {
         dest.writeInt(1);
         intent.writeToParcel(dest, flags);
      } else {
         dest.writeInt(0);
      }

      dest.writeBundle(this.extras);
   }

   public static final class HeaderCreator implements Creator {
      public Object createFromParcel(Parcel source) {
         Objects.requireNonNull(source, "source");
         Header header = new Header();
         header.id = source.readInt();
         header.iconRes = source.readInt();
         CREATOR.getClass();
         header.title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
         header.titleRes = source.readInt();
         header.summary = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
         header.summaryRes = source.readInt();
         header.breadCrumbTitle = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
         header.breadCrumbShortTitle = source.readInt();
         header.fragment = source.readString();
         // Bundles are read with this class's loader so that custom Parcelable values inside them
         // can be rebuilt.
         header.fragmentArguments = source.readBundle(Header.class.getClassLoader());
         int hasIntent = source.readInt();
         Intent intent = null;
         // Any non-zero flag counts as present, which matches the 1 written by writeToParcel.
         if (hasIntent != 0) {
            intent = Intent.CREATOR.createFromParcel(source);
         }

         header.intent = intent;
         header.extras = source.readBundle(Header.class.getClassLoader());
         return header;
      }

      /**
       * Supplies the typed array the framework needs when it reads arrays or lists of headers.
       */
      public Object[] newArray(int size) {
         return new Header[size];
      }
   }
}
