package org.vallavik.talairach;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.vallavik.image.NiftiImage;
import org.vallavik.util.Foci;

public class DatabaseTest {
	private static Database db;

	@BeforeClass
	public static void loadAtlas() {
		db = new Database();
		db.load("talairach.nii");
	}

	/** A good load reports init-N, then update-1 to update-N, with loaded already true at update-N. */
	@Test
	public void loadReportsProgress() {
		Database d = new Database();
		List<String> messages = new ArrayList<>();
		List<Boolean> loaded = new ArrayList<>();
		d.setView(s -> { messages.add(s); loaded.add(d.loaded); });
		d.load("talairach.nii");
		int n = NiftiImage.readNiftiImage(Database.class, "talairach.nii").getExtensionString().split("\n").length;
		assertEquals(n+1, messages.size());
		assertEquals("init-"+ n, messages.get(0));
		for (int i=1; i<=n; i++) {
			assertEquals("update-"+ i, messages.get(i));
		}
		assertTrue(loaded.get(n));
		assertTrue(d.loaded);
	}

	/** A missing atlas leaves loaded false with an Error, and sends "failed - " and the Error to the view. */
	@Test
	public void missingAtlasFails() {
		Database d = new Database();
		List<String> messages = new ArrayList<>();
		d.load("talairach.nii");
		d.setView(messages::add);
		d.load("none.nii");
		assertFalse(d.loaded);
		assertFalse(d.Error.isEmpty());
		assertEquals(Arrays.asList("failed - "+ d.Error), messages);
	}

	/** findLabel is null for value 0 and outside the volume, and rounds a Foci to whole mm. */
	@Test
	public void findLabelRules() {
		assertEquals("Left Cerebrum.Frontal Lobe.Middle Frontal Gyrus.Gray Matter.Brodmann area 9",
				db.findLabel(-50, 20, 10).getString("."));
		assertNull(db.findLabel(70, 69, 67));
		assertNull(db.findLabel(0, 0, 200));
		assertEquals("Inter-Hemispheric", db.findLabel(new Foci(-0.4f, 0.4f, -0.4f)).Labels[0]);
		assertEquals("Left Cerebrum", db.findLabel(new Foci(-0.6f, 0, 0)).Labels[0]);
	}

	/** searchRange lists the cube's labels most hits first, the hits summing to its labelled voxels. */
	@Test
	public void searchRangeSortsAndCounts() {
		TDLabel[] found = db.searchRange(new Foci(0, -16, 66), 2);
		int labelled = 0, sum = 0;
		for (int x=-2; x<=2; x++) {
			for (int y=-18; y<=-14; y++) {
				for (int z=64; z<=68; z++) {
					if (db.findLabel(x, y, z) != null) labelled++;
				}
			}
		}
		assertTrue(found.length > 1 && labelled < 125);
		for (int i=0; i<found.length; i++) {
			sum += found[i].getHits();
			if (i > 0) assertTrue(found[i-1].getHits() >= found[i].getHits());
		}
		assertEquals(labelled, sum);
		assertEquals(0, db.searchRange(new Foci(70, 69, 67), 1).length);
	}

	/** nearestGray: range 0 inside gray matter, the smallest r from white next to gray, null from the white core. */
	@Test
	public void nearestGrayRules() {
		TDLabel gray = db.nearestGray(-50, 20, 10, 0);
		assertEquals("Gray Matter", gray.Labels[3]);
		assertEquals(0, gray.getRange());
		gray = db.nearestGray(new Foci(-55, -16, 12));
		assertEquals("Left Cerebrum.Temporal Lobe.Superior Temporal Gyrus.Gray Matter.Brodmann area 22", gray.getString("."));
		assertEquals(3, gray.getRange());
		assertNull(db.nearestGray(new Foci(-30, -16, 12)));
	}
}
