/*
 * Tests NoFactory.newBillNo against seeded tables: per-month sequences, skipping numbers already
 * taken, patterns without date parts, and failures. It also tests how pattern2Like turns a pattern
 * into a SQL LIKE mask.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

public class NoFactoryTest {
    @BeforeClass
    public static void table() throws Exception {
        // Both tables are rebuilt before the tests, so the results depend only on the rows seeded
        // here.
        try (Connection con = DBF.getInstance().getConnection("")) {
            FF.executeSQL(con, "drop table if exists test_bill");
            FF.executeSQL(con, "create table test_bill(id int auto_increment primary key, billno varchar(30), billdate date)");
            FF.executeSQL(con, "insert into test_bill(billno, billdate) values ('XS202405-0007', '2024-05-03'), ('XS202405-0008', '2024-05-04'), ('N0041', '2023-01-01')");
            FF.executeSQL(con, "create or replace table test_code(code varchar(9), day date)");
            FF.executeSQL(con, "insert into test_code values ('K01', '2024-05-03'), ('K02', '2023-01-01')");
        }
    }

    private static String billNo(String pattern, int y, int m, int d) {
        // Uses the default connection "" and takes the bill date from y, m and d.
        return NoFactory.newBillNo("", "test_bill", "billno", pattern, "billdate", new DateTool().createDate(y, m, d), "");
    }

    @Test
    public void monthNumberFollowsTheLastOfThatMonthAndSkipsTaken() throws Exception {
        // {yyyy}{mm} give 202405 and {3333} four digits. May's highest number is 0008, so 0009
        // follows.
        assertEquals("XS202405-0009", billNo("XS{yyyy}{mm}-{3333}", 2024, 5, 20));
        try (Connection con = DBF.getInstance().getConnection("")) {
            FF.executeSQL(con, "delete from test_bill where billno='XS202405-0008'");
            // With 0008 deleted, May's highest number is 0007 and 0008 is free again.
            assertEquals("XS202405-0008", billNo("XS{yyyy}{mm}-{3333}", 2024, 5, 20));
            FF.executeSQL(con, "insert into test_bill(billno, billdate) values ('XS202405-0008', '2024-04-30')");
            // the month's last is 0007, but 0008 stands already (in April): the next free one is taken
            assertEquals("XS202405-0009", billNo("XS{yyyy}{mm}-{3333}", 2024, 5, 20));
        }
        // K{22} has no date part, so all rows count: K01 and K02 give K03, although K02 is dated
        // 2023.
        assertEquals("K03", NoFactory.newBillNo("", "test_code", "code", "K{22}", "day", new DateTool().createDate(2024, 5, 20), ""));
    }

    @Test
    public void newMonthRestartsAndAllRowsCountWithOnes() {
        // No June rows exist, so the sequence restarts at 0001.
        assertEquals("XS202406-0001", billNo("XS{yyyy}{mm}-{3333}", 2024, 6, 1));
        // No date fields in the pattern: N0041 is the highest of all rows, whatever the 2030 date.
        assertEquals("N0042", billNo("N{1111}", 2030, 1, 1));
        // {yy}{mm}{dd} give 240520, and {44} starts at 01 because no row matches.
        assertEquals("D240520-01", billNo("D{yy}{mm}{dd}-{44}", 2024, 5, 20));
    }

    @Test
    public void failuresAreThrownNotGivenAsNumbers() {
        // An unknown connection name is thrown with this message instead of being returned as a
        // number.
        assertEquals("other不是合法的数据库连接名", assertThrows(RuntimeException.class,
                () -> NoFactory.newBillNo("other", "test_bill", "billno", "{1111}", "", null, "")).getMessage());
        // A null last argument also ends in a RuntimeException.
        assertThrows(RuntimeException.class, () -> NoFactory.newBillNo("", "test_bill", "billno", "{1111}", "", null, null));
    }

    @Test
    public void pattern2LikeTurnsBracesIntoUnderscores() {
        // Each character inside braces becomes "_" and a literal underscore is escaped. So "{yyy}"
        // gives "___", "{MM}" gives "__", "_" gives "\_" and "{111}" gives "___".
        assertEquals("___YY-DD__\\_SS-___", NoFactory.pattern2Like("{yyy}YY-DD{MM}_SS-{111}"));
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // main prints its own example, captured here to check its "输出:" line.
        System.setOut(new PrintStream(buffer));
        try {
            NoFactory.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buffer.toString().contains("输出: ___YY-DD__\\_SS-___"));
    }
}
