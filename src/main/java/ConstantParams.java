/**
 * Holds SQL statements with JDBC ? placeholders. Every query here except SOURCE_PATH takes exactly
 * one parameter, bound at index 1 of a position-keyed map as Data_Move does. SOURCE_PATH has its
 * filter value fixed at 3.
 */
public class ConstantParams {

	public static final String ENCRYPTED_DATA = "select bdi_attrib_3000 from bdi_tbl_1018 where bdi_attrib_170=?";
	public static final String update_error_tasks = "update bdi_tbl_34 set bdi_attrib_568=now(), bdi_attrib_569=25 where bdi_attrib_560=?";
	public static final String UPDATE_TASK = "UPDATE bdi_tbl_34 SET bdi_attrib_568=now(),bdi_attrib_569=100 WHERE bdi_attrib_560=?";
	public static final String S3_BUCKET = "SELECT bdi_attrib_224 FROM bdi_tbl_1020 where bdi_attrib_170=?";
	public static final String SOURCE_PATH = "select bdi_attrib_215 from bdi_tbl_1018 where bdi_attrib_170 = 3";
	public static final String USE_CASE_FILE = "select b.bdi_attrib_943 from bdi_tbl_30 a left join bdi_tbl_45 b on a.bdi_attrib_440 = b.bdi_attrib_440 where b.bdi_attrib_440 = ?";
	
	
	}
