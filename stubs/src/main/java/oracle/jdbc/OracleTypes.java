package oracle.jdbc;

/**
 * Stand-in for Oracle's JDBC type codes (the Oracle database stand-in, see OracleDriver): the
 * codes the program uses are those of java.sql.Types.
 */
public class OracleTypes
{
    public static final int CLOB = java.sql.Types.CLOB;
}
