/*
 * Checks DBAgenta's XML loaders by reading tables back with Host.query, whose expected strings
 * join columns with commas and rows with "; ". The sample package must fill every table shown, an
 * external package must update availability, a package broken at any point must fail with an
 * "xml:" message and leave nothing, and a repeated load must not duplicate documents.
 */
package org.elvovex;

import static org.elvovex.Host.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.elvovex.db.DBAgenta;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Loading a data package and an external package. */
@RunWith(RobolectricTestRunner.class)
public class DataLoadTest {

	@Test
	public void samplePackageLoadsEverything() throws Exception {
		Host.loadSample();
		// Kinds come back in ord order: order has a table (1) and visit has none (0).
		assertEquals("order,Заявка,1; visit,Визит,0", query("select id, view, hastable from ducumentkinds order by ord"));
		// Комментарий's length 40 is the cap the head form enforces on typing, and it is the only
		// required property here.
		assertEquals("Комментарий,0,40,1; ФормаОплаты,1,0,0; ВидЗаявки,1,0,0; ДатаДоставки,2,0,0; Предоплата,3,0,0; Скидка,4,5,0",
				query("select id, type, length, isrequired from ducumentkindproperties where documentkindid='order' order by ord"));
		assertEquals("cash", query("select defaultvalue from ducumentkindproperties where id='ФормаОплаты'"));
		// Bounds are stored as expressions and resolved to dates only when a value is checked.
		assertEquals("current,current+7", query("select minvalue, maxvalue from ducumentkindproperties where id='ДатаДоставки'"));
		assertEquals("4", query("select count(*) from ducumentkindpropertyvalues"));
		assertEquals("opt,0; rozn,1", query("select code, ord from pricetypes order by ord"));
		assertEquals("tp1,МАГАЗИН РОМАШКА,ул. Ленина, 1,Директор: Иванова",
				query("select code, viewcase, infoshort, info from tradepoints where code='tp1'"));
		assertEquals("tp1,opt,0; tp1,rozn,1; tp2,rozn,0; tp3,opt,0",
				query("select tradepoint, pricetype, ord from tradepointpricetypes order by tradepoint, ord"));
		assertEquals("tp1,p1,акция", query("select tradepoint, product, infoshort from tradepointproductinfo"));
		assertEquals("g1,; g11,g1; g12,g1; g2,", query("select code, parentgroup from productgroups order by code"));
		// pr0 and pr1 are p1's two prices, 10 and 12.5, and its case size is 12.
		assertEquals("p1,g11,24,12,1 л,10,12.5", query("select code, productgroup, available, casesize, infoshort, pr0, pr1 from products where code='p1'"));
		assertEquals("6", query("select count(*) from products"));
		assertEquals("general; tradepoints; nomenclature; server", query("select source from httprequests order by _id"));
		assertEquals("order,2026-12-01 10:00:00,tp1,opt,0; order,2026-12-02 11:30:00,tp2,rozn,0",
				query("select kind, docdate, tradepoint, pricetype, state from documents order by _id"));
		assertEquals("ВидЗаявки,ЗаменаБрака", query("select property, value from documentproperties where document=1 and property='ВидЗаявки'"));
		// Row numbers restart at 0 within each document, and summ keeps its fraction (3.38).
		assertEquals("1,0,p1,20; 1,1,p6,3.38; 2,0,p3,6", query("select document, row, product, summ from documentrows order by document, row"));
	}

	@Test
	public void externalPackageSetsAvailability() throws Exception {
		Host.loadSample();
		new DBAgenta(Host.context()).loadDataExternalFromFileXML(Host.stub("data/data_external.xml"));
		// The external file overwrites available for these three products; p1 goes from 24 to 7.
		assertEquals("p1,7; p2,3; p3,100", query("select code, available from products where code in ('p1','p2','p3') order by code"));
	}

	private static void loadBroken(String from, String to) throws Exception {
		// The assert on the fragment makes the test fail if the sample changes, instead of
		// silently loading an intact copy.
		String xml = new String(Files.readAllBytes(new File(Host.stub("data/data.xml")).toPath()), "utf-8");
		assertTrue(xml.contains(from));
		File f = File.createTempFile("broken", ".xml");
		Files.write(f.toPath(), xml.replace(from, to).getBytes("utf-8"));
		try {
			new DBAgenta(Host.context()).loadFromFileXML(f.getPath());
			fail("a broken package loaded");
		} catch (Exception e) {
			// Any exception counts, but its message must carry the "xml:" marker the loader adds.
			assertTrue(e.getMessage(), e.getMessage().contains("xml:"));
		}
	}

	@Test
	public void brokenPackageRollsBackWhole() throws Exception {
		Host.loadSample();
		// the last element lacks a required attribute: all before it is rolled back
		loadBroken("product=\"p3\" quantity=\"1\"", "product=\"p3\"");
		// An unknown source value also breaks the load.
		loadBroken("source=\"server\"", "source=\"ftp\"");
		// These counts equal those after one sample load, so nothing from either broken load
		// remained.
		assertEquals("6", query("select count(*) from products"));
		assertEquals("2", query("select count(*) from documents"));
		assertEquals("4", query("select count(*) from httprequests"));
		assertEquals("2", query("select count(*) from ducumentkinds"));
	}

	@Test
	public void documentAlreadyPresentIsNotLoadedTwice() throws Exception {
		Host.loadSample();
		// A second load of the same package leaves documents at 2 and rows at 3.
		Host.loadSample();
		assertEquals("2", query("select count(*) from documents"));
		assertEquals("3", query("select count(*) from documentrows"));
	}
}
