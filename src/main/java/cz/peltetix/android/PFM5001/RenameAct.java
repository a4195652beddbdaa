package cz.peltetix.android.PFM5001;

import android.content.Intent;

import java.io.File;

/**
 * Takes a name under caption and caption2; returns name. Where directory and extension are given
 * the name is a file name there, so it may not hold a path.
 */
public class RenameAct extends ValueEntryAct {
	String directory;

	@Override
	void setup(Intent intent) {
		setTitle(intent.getStringExtra("caption"));
		textCaption.setText(intent.getStringExtra("caption"));
		textCaption2.setText(intent.getStringExtra("caption2"));
		editValue.setText(intent.getStringExtra("name"));
		if (intent.hasExtra("extension")) directory = intent.getStringExtra("directory");
	}

	@Override
	boolean accept(String text, Intent result) {
		String name = text.trim();
		result.putExtra("name", name);
		if (directory != null && !new File(directory, name).getParentFile().equals(new File(directory))) return false;
		return name.length() > 0;
	}
}
