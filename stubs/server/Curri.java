/*
 * Builds the curriculum database file byte by byte rather than through SQLite. Each table's rows
 * must fit in a single 4096-byte leaf page, since nothing here splits pages or writes overflow.
 * Every integer is stored as an 8-byte value, where SQLite would pick the smallest serial type. A
 * column's declared type is taken from the first row alone.
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The curriculum database that ChasiSelectActivity downloads (englooCurriDB.zip is the SQLite file
 * itself) and its version (englooCurriDB.html). The file is written here in SQLite's plainest
 * form: one 4096-byte page per table (a table leaf holding every row), from the data's "curri",
 * "step" and "contents" rows.
 */
class Curri {
	static final String[][] TABLES = {
			{ "T_Curriculum", "curri", "F_Index=index", "F_CurriculumName=name", "F_Useable=useable" },
			{ "T_Step", "step", "F_Index=index", "T_CurriculumIdx=curri", "F_Step=step" },
			{ "T_Contents", "contents", "F_Index=index", "T_StepIdx=step", "F_Chasi=chasi", "F_CurriculumCode=code",
					"F_Info=info", "F_Step=stepno", "F_StepCode=stepcode" } };

	static void routes() {
		StandIn.route("englooCurriDB.html", r -> Data.app("curri"));
		StandIn.route("englooCurriDB.zip", r -> db());
	}

	static byte[] db() {
		int pages = TABLES.length + 1;
		ByteBuffer f = ByteBuffer.allocate(4096 * pages);
		f.put("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII)).putShort(16, (short) 4096);
		f.put(18, (byte) 1).put(19, (byte) 1).put(21, (byte) 64).put(22, (byte) 32).put(23, (byte) 32);
		f.putInt(24, 1).putInt(28, pages).putInt(40, 1).putInt(44, 4).putInt(56, 1).putInt(92, 1).putInt(96, 3045000);
		List<Object[]> master = new ArrayList<>();
		for (int t = 0; t < TABLES.length; t++) {
			List<Object[]> rows = new ArrayList<>();
			StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLES[t][0] + " (");
			for (Map<String, String> d : Data.all(TABLES[t][1])) {
				Object[] row = new Object[TABLES[t].length - 2];
				for (int c = 0; c < row.length; c++) {
					String v = Data.f(d, TABLES[t][c + 2].split("=")[1]);
					row[c] = v.matches("-?\\d{1,18}") ? (Object) Long.valueOf(v) : v;
				}
				rows.add(row);
			}
			for (int c = 2; c < TABLES[t].length; c++) {
				boolean text = !rows.isEmpty() && rows.get(0)[c - 2] instanceof String;
				sql.append(c > 2 ? ", " : "").append(TABLES[t][c].split("=")[0]).append(text ? " TEXT" : " INTEGER");
			}
			master.add(new Object[] { "table", TABLES[t][0], TABLES[t][0], (long) t + 2, sql.append(')').toString() });
			page(f, t + 1, 0, rows);
		}
		page(f, 0, 100, master);
		return f.array();
	}

	/** A table b-tree leaf page holding the rows, with rowids 1, 2, ... */
	static void page(ByteBuffer f, int index, int header, List<Object[]> rows) {
		int base = index * 4096, content = base + 4096;
		f.put(base + header, (byte) 13).putShort(base + header + 3, (short) rows.size());
		for (int i = 0; i < rows.size(); i++) {
			byte[] cell = cell(i + 1, rows.get(i));
			content -= cell.length;
			f.position(content);
			f.put(cell);
			f.putShort(base + header + 8 + 2 * i, (short) (content - base));
		}
		f.putShort(base + header + 5, (short) (content - base));
	}

	static byte[] cell(long rowid, Object[] values) {
		ByteArrayOutputStream types = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
		for (Object v : values)
			if (v instanceof Long) {
				varint(types, 6);
				body.writeBytes(ByteBuffer.allocate(8).putLong((Long) v).array());
			} else {
				byte[] b = v.toString().getBytes(StandardCharsets.UTF_8);
				varint(types, 2L * b.length + 13);
				body.writeBytes(b);
			}
		ByteArrayOutputStream payload = new ByteArrayOutputStream(), cell = new ByteArrayOutputStream();
		varint(payload, types.size() + (types.size() + 1 < 128 ? 1 : 2));
		payload.writeBytes(types.toByteArray());
		payload.writeBytes(body.toByteArray());
		varint(cell, payload.size());
		varint(cell, rowid);
		cell.writeBytes(payload.toByteArray());
		return cell.toByteArray();
	}

	static void varint(ByteArrayOutputStream o, long v) {
		int n = 1;
		while (n < 8 && (v >>> (7 * n)) != 0)
			n++;
		for (int i = n - 1; i >= 0; i--)
			o.write((int) ((v >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
	}
}
