/*
 * Tests VoiceGuideBusiness queries against rows written straight into the "data" database with
 * VoiceHost's sql helper, and package deletion against packages installed from the stub server.
 * Each test starts from prepareStorage, so the tables exist and hold only the rows the test
 * inserts or installs. Results are compared by uId through the uids helper, which keeps the
 * query's order, so each expected list also checks the sort.
 */
package com.calterio.voiceguide.mini;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calterio.voiceguide.mini.business.VoiceGuideBusiness;
import com.calterio.voiceguide.mini.data.db.DBData;
import com.calterio.voiceguide.mini.data.db.Lang;
import com.calterio.voiceguide.mini.data.db.Pkg;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The rules browsing, voices and favourites rest on: sort orders, the language filter, the search match, package deletion. */
public class BusinessRulesTest extends VoiceHost {
	private final VoiceGuideBusiness business = new VoiceGuideBusiness();

	/**
	 * JUnit runs the superclass's setUpDevice first, so the storage is prepared on a freshly
	 * emptied card and a new device id.
	 */
	@Before
	public void setUpStorage() {
		prepareStorage();
	}

	@Test
	public void categoriesSortByNumericIdAndHotVoicesByVotesOrFavouritesHighestFirst() {
		// As text the uIds would sort "10", "8", "9"; the expected "9", "10" shows a numeric
		// order, and '8', the one row with a null icon, is left out.
		sql("data", "insert into cat(uId, parentId, icon) values ('10', 'P', x'00'), ('9', 'P', x'00'), ('8', 'P', null)",
				"insert into lang(id, type, name) values ('1', '1', '英语')",
				"insert into hot(uId, langid, vote, fav, hottype) values ('h3', '1', '9', '3', 0), ('h10', '1', '1', '10', 1),"
						+ " ('h7', '1', '5', '7', 0), ('old', '1', '0', '99', 2)");
		assertEquals(asList("9", "10"), uids(business.getCatList("P")));
		// getHotList(0) orders by vote, 9, 5, 1, giving h3, h7, h10; getHotList(1) orders by fav,
		// 10, 7, 3, giving h10, h7, h3, over rows of both hottype 0 and 1, while 'old' with
		// hottype 2 and the highest fav of 99 appears in neither.
		assertEquals(asList("h3", "h7", "h10"), uids(business.getHotList(0)));
		assertEquals(asList("h10", "h7", "h3"), uids(business.getHotList(1)));
	}

	@Test
	public void languagesAreTypeOneOrTypeTwoIdTwoButNotChinese() {
		// Id '1' is type 1 and kept, '2' is type 2 and kept, '5' is type 2 but not id 2 and
		// dropped, and '9' is type 1 but dropped by its name, the one the test name excludes.
		sql("data", "insert into lang(id, type, name) values ('1', '1', '英语'), ('2', '2', '粤语'), ('5', '2', '韩语'), ('9', '1', '中文')");
		List<String> names = new ArrayList<>();
		for (Lang lang : business.getLangList()) {
			names.add(lang.getName());
		}
		assertEquals(asList("英语", "粤语"), names);
	}

	@Test
	public void searchMatchesSubstringsOfTheOriginalWithinOnePackage() {
		sql("data", "insert into voice(uId, lanId, original) values ('a', '101', '请结账吧'), ('b', '101', '结账'),"
				+ " ('c', '101', '菜单'), ('d', '102', '结账')");
		// 'a' holds the text inside a longer original, 'c' does not hold it, and 'd' holds it but
		// belongs to package 102.
		assertEquals(asList("a", "b"), uids(business.getSearchVoiceList("101", "结账")));
	}

	@Test
	public void deletePkgDropsItsCategoriesAndVoicesButKeepsTheRowUninstalled() throws Exception {
		// A second package is installed so the counts below can show that deletion touches only
		// lanId '101'.
		installPackage("101");
		installPackage("102");
		assertTrue(business.deletePkg(Pkg.loadFromDb("101")));
		Pkg pkg = Pkg.loadFromDb("101");
		// The row is still there after deletion, with isInstalled as the string "0".
		assertEquals("0", pkg.isInstalled());
		assertEquals("0", value("data", "select count(*) from voice where lanId='101'"));
		assertEquals("0", value("data", "select count(*) from cat where lanId='101'"));
		assertEquals("1", Pkg.loadFromDb("102").isInstalled());
		assertEquals("2", value("data", "select count(*) from voice where lanId='102'"));
		// Deleting a package that is already uninstalled returns false.
		assertFalse(business.deletePkg(pkg));
	}

	/**
	 * Keeps the rows' order, so list equality checks the sort too.
	 */
	private static List<String> uids(List<? extends DBData> rows) {
		List<String> uids = new ArrayList<>();
		for (DBData row : rows) {
			uids.add(row.getUId());
		}
		return uids;
	}
}
