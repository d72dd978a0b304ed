package tool.dao;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import sand.actionhandler.system.ActionHandler;
import sand.depot.job.BaseJob;

public class DBPoolTest {

	static DataSource h2(String name) {
		DataSource ds = new DataSource();
		ds.setDriverClassName("org.h2.Driver");
		ds.setUrl("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
		ds.setUsername("sa");
		ds.setPassword("");
		return ds;
	}

	static String url(Connection con) throws Exception {
		return con.getMetaData().getURL();
	}

	@Before
	@After
	public void reset() {
		DBPool.release();
		ActionHandler.getConnectionSession().remove();
		BaseJob.session.remove();
		DBPool.access_threshold = 50;
	}

	@Test
	public void initOnceUntilRelease() throws Exception {
		assertThrows(IllegalStateException.class, DBPool::getInstance);
		DBPool.init(h2("a"));
		DBPool p = DBPool.getInstance();
		DBPool.init(h2("b"));
		assertSame(p, DBPool.getInstance());
		Connection con = p.getConnection();
		assertTrue(url(con).contains("mem:a"));
		p.releaseConnection(con);
		DBPool.release();
		assertThrows(IllegalStateException.class, DBPool::getInstance);
		DBPool.init(h2("b"));
		con = DBPool.getInstance().getConnection();
		assertTrue(url(con).contains("mem:b"));
		DBPool.getInstance().releaseConnection(con);
	}

	@Test
	public void checkedOutConnectionsAreTracked() throws Exception {
		DBPool.init(h2("a"));
		DBPool p = DBPool.getInstance();
		DBPool.access_threshold = 1;
		List<Connection> cons = new ArrayList<Connection>();
		for (int i = 0; i < 3; i++) {
			cons.add(p.getConnection());
		}
		assertTrue(ActionHandler.limit_access);
		assertEquals(3, DBPool.getOpensession());
		assertTrue(p.getConlist().containsKey(cons.get(2).hashCode()));
		assertEquals(3, p.getMaxopen());
		assertEquals(p.getConlist(), p.getSnapConlist());

		p.releaseConnection(cons.get(0));
		p.forceReleaseConnection(cons.get(1));
		assertTrue(cons.get(0).isClosed() && cons.get(1).isClosed());
		assertEquals(1, DBPool.getOpensession());
		p.releaseConnection(cons.get(2));
		Connection con = p.getConnection();
		assertFalse(ActionHandler.limit_access);
		assertEquals(3, p.getMaxopen());
		assertEquals(3, p.getSnapConlist().size());
		p.releaseConnection(con);
		assertEquals(0, DBPool.getOpensession());
	}

	@Test
	public void anInterruptedWaitForAConnectionEndsInAnSQLException() throws Exception {
		DataSource ds = h2("a");
		ds.setMaxActive(1);
		DBPool.init(ds);
		DBPool p = DBPool.getInstance();
		Connection held = p.getConnection();
		Throwable[] thrown = new Throwable[1];
		Thread waiter = new Thread(() -> {
			try {
				p.getConnection();
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		waiter.start();
		Thread.sleep(300);
		waiter.interrupt();
		waiter.join(3000);
		boolean stillWaiting = waiter.isAlive();
		p.releaseConnection(held);
		waiter.join();
		assertFalse(stillWaiting);
		assertTrue(thrown[0] instanceof SQLException);
	}

	@Test
	public void aThreadSessionLendsItsOwnConnection() throws Exception {
		DataSource ds = h2("a");
		DBPool.init(ds);
		DBPool p = DBPool.getInstance();
		JDO jdo = new JDO(ds.getConnection());
		for (ThreadLocal session : new ThreadLocal[] { ActionHandler.getConnectionSession(), BaseJob.session }) {
			session.set(jdo);
			Connection con = p.getConnection();
			assertSame(jdo.getCon(), con);
			assertFalse(p.getConlist().containsKey(con.hashCode()));
			p.releaseConnection(con);
			assertFalse(con.isClosed());
			session.remove();
		}
		jdo.getCon().close();
	}

	@Test
	public void secondSourceServesItsOwnConnections() throws Exception {
		DBPool.init(h2("a"), h2("b"));
		assertTrue(url(DBPool.getInstance().getConnection2()).contains("mem:b"));
		assertTrue(url(DBPool.getInstance().getMySelfConnection()).contains("mem:b"));
	}

	@Test
	public void mongoIsReadyOnlyWhenAServerAnswers() throws Exception {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", 0);
		try {
			DBPool.initMongoDB("127.0.0.1:" + server.getLocalAddress().getPort());
			assertTrue(DBPool.isMongoReady());
		} finally {
			server.shutdown();
		}
		int free;
		try (ServerSocket s = new ServerSocket(0)) {
			free = s.getLocalPort();
		}
		DBPool.initMongoDB("127.0.0.1:" + free);
		assertFalse(DBPool.isMongoReady());
	}

	@Test
	public void unlockKillsTheSessionsHoldingLocks() throws Exception {
		DBPool.init(h2("a"));
		Connection con = DBPool.getInstance().setupDataSource("jdbc:oracle:thin:@localhost:1521:depot").getConnection();
		QueryFactory.executeUpdateSQL("delete from V$SESSION", con);
		QueryFactory.executeUpdateSQL("insert into V$SESSION values (1, 11, sysdate), (2, 22, sysdate), (3, 33, sysdate)", con);
		QueryFactory.executeUpdateSQL("insert into V$LOCKED_OBJECT values (1, 100), (2, 200), (2, 201)", con);
		DBPool.unlock(con);
		assertTrue(QueryFactory.executeQuerySQL("select * from V$LOCKED_OBJECT", con).isEmpty());
		List<BizObject> left = QueryFactory.executeQuerySQL("select SID from V$SESSION", con);
		assertEquals(1, left.size());
		assertEquals("3", left.get(0).getString("sid"));
		con.close();
	}
}
