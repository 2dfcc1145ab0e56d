import java.io.File;

import dtv.installer.util.InstallValidate;
import dtv.installer.util.ListGen;
import dtv.installer.util.PackageUtils;

/**
 * Example of the MD5 list library: lists a folder, writes its MD5 list to target/md5list.xml, loads
 * that list and validates the folder against it.
 */
public class ValidateFolder {

	public static void main(final String[] args) {
		final File base = new File(args[0]);
		final ListGen list = new ListGen();
		addFiles(base, base, list);
		list.writeXML("oldmd5", "target/md5list.xml");

		final InstallValidate validate = new InstallValidate();
		validate.loadOldData("target/md5list.xml");
		System.out.println("Valid: " + validate.validateKnownFiles(base.getPath()));
		System.out.print(validate.getFileErrorList());
	}

	private static void addFiles(final File base, final File dir, final ListGen list) {
		for (final File f : dir.listFiles()) {
			if (f.isDirectory()) {
				addFiles(base, f, list);
			} else {
				list.addEntry(f.getPath(), new PackageUtils().getRelativePath(dir.getPath(), base.getPath()));
			}
		}
	}
}
