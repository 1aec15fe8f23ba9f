import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's data, in memory: rows by kind, each a map of field to value, seeded from
 * data.txt. A data.txt line is "kind | field=value | field=value ..."; # starts a comment. Routes
 * change rows in place and add rows; nothing is written back to the file.
 */
class Data {
	static final Map<String, List<Map<String, String>>> rows = new LinkedHashMap<>();

	static void load(Path file) throws Exception {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|");
			Map<String, String> row = add(f[0].trim());
			for (int i = 1; i < f.length; i++) {
				int e = f[i].indexOf('=');
				if (e > 0)
					row.put(f[i].substring(0, e).trim(), f[i].substring(e + 1).trim());
			}
		}
	}

	static List<Map<String, String>> all(String kind) {
		return rows.computeIfAbsent(kind, k -> new ArrayList<>());
	}

	/** The rows of a kind whose fields equal the given field, value pairs. */
	static List<Map<String, String>> where(String kind, String... fv) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> r : all(kind)) {
			boolean ok = true;
			for (int i = 0; i + 1 < fv.length; i += 2)
				ok &= fv[i + 1].equals(r.getOrDefault(fv[i], ""));
			if (ok)
				out.add(r);
		}
		return out;
	}

	/** The first row that matches, or null. */
	static Map<String, String> find(String kind, String... fv) {
		List<Map<String, String>> l = where(kind, fv);
		return l.isEmpty() ? null : l.get(0);
	}

	static Map<String, String> add(String kind, String... fv) {
		Map<String, String> row = new LinkedHashMap<>();
		for (int i = 0; i + 1 < fv.length; i += 2)
			row.put(fv[i], fv[i + 1]);
		all(kind).add(row);
		return row;
	}

	/** A field of the single "app" row (version, market, msg). */
	static String app(String field) {
		Map<String, String> a = find("app");
		return a == null ? "" : a.getOrDefault(field, "");
	}

	/** The next free number for a kind's id field. */
	static String nextId(String kind) {
		int max = 0;
		for (Map<String, String> r : all(kind))
			try {
				max = Math.max(max, Integer.parseInt(r.get("id")));
			} catch (Exception ignored) {
			}
		return String.valueOf(max + 1);
	}

	/** A row's field, or "" (or the given default) when absent. */
	static String f(Map<String, String> row, String field, String... def) {
		String v = row == null ? null : row.get(field);
		return v != null ? v : def.length > 0 ? def[0] : "";
	}
}
