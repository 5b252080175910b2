/*
 * Stand-in for group.pals.android.lib.ui.filechooser.io.localfile.LocalFile of android-filechooser
 * 4.x (not served by any registry): a java.io.File that is also Parcelable, as the chooser's
 * root path extra and result list carry it.
 */
package group.pals.android.lib.ui.filechooser.io.localfile;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class LocalFile extends File implements Parcelable {

	private static final long serialVersionUID = 1L;

	public LocalFile(File file) {
		super(file.getPath());
	}

	public LocalFile(String pathname) {
		super(pathname);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getPath());
	}

	public static final Parcelable.Creator<LocalFile> CREATOR = new Parcelable.Creator<LocalFile>() {

		public LocalFile createFromParcel(Parcel source) {
			return new LocalFile(source.readString());
		}

		public LocalFile[] newArray(int size) {
			return new LocalFile[size];
		}
	};
}
