package sand.basic;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.InitialConn;

public class StartTest {

	@Test
	public void startReadsSettingsLearnsTablesAndQueries() throws Exception {
		File f = File.createTempFile("start", ".properties");
		Files.writeString(f.toPath(), "db.driver=org.h2.Driver\ndb.url=jdbc:h2:mem:start;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'\ndb.user=sa\ndb.password=\n");
		System.setProperty("global.config", f.getPath());
		DBPool.release();
		InitialConn.initial(Arrays.asList("Employee", "annex"), Arrays.asList("DEPOT", "basic"));

		assertEquals("first employee", new BizObject("employee").getQF().getByID("user01").getString("REMARK"));
		assertNull(new BizObject("employee").getQF().getByID("nobody"));
		assertEquals(1, Global.testCache().size());
		BizObject emp = new BizObject("employee");
		emp.set("name", "someone else");
		assertTrue(emp.getQF().query().isEmpty());
		assertEquals(0, DBPool.getOpensession());
		DBPool.release();
	}
}
