/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.standin.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;

/**
 * The stand-in's DataSet: named columns (looked up without regard to case) and rows of values. Every operation
 * returns a new data set whose rows are worked out when first read (as the platform's data sets run on iteration),
 * so a where that is built and never read does nothing. Expressions: {@link Expr}.
 */
public class MemDataSet implements DataSet {

    private final String[] columns;
    private final Map<String, Integer> index = new HashMap<>();
    private Supplier<List<Object[]>> source;
    private List<Object[]> rows;

    public MemDataSet(String[] columns, List<Object[]> rows) {
        this(columns, (Supplier<List<Object[]>>) null);
        this.rows = rows;
    }

    private MemDataSet(String[] columns, Supplier<List<Object[]>> source) {
        this.columns = columns;
        this.source = source;
        for (int i = columns.length - 1; i >= 0; i--) {
            index.put(columns[i].toLowerCase(), i);
        }
    }

    /**
     * One row per record: the items of selectList ("f", "ref.f", "expr as alias", CONCAT, case ...) evaluated on the
     * record, whose function gives the value of a field path (and throws IllegalArgumentException for an unknown one).
     */
    public static MemDataSet of(String selectList, List<? extends Function<String, Object>> records) {
        List<Expr.Item> items = Expr.items(selectList);
        List<Object[]> rows = new ArrayList<>();
        for (Function<String, Object> rec : records) {
            Object[] v = new Object[items.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = items.get(i).node.ev(rec, null);
            }
            rows.add(v);
        }
        return new MemDataSet(names(items), rows);
    }

    public String[] columns() {
        return columns;
    }

    public List<Object[]> rows() {
        if (rows == null) {
            rows = source.get();
            source = null;
        }
        return rows;
    }

    private int col(String name) {
        Integer i = index.get(name.toLowerCase());
        if (i == null) {
            throw new IllegalArgumentException("数据集中没有字段 " + name + "，现有字段 " + Arrays.toString(columns));
        }
        return i;
    }

    /** The field function of a row; a null row (the missing right side of a left join) gives nulls. */
    private Function<String, Object> field(Object[] row) {
        return name -> {
            int i = col(name);
            return row == null ? null : row[i];
        };
    }

    private static String[] names(List<Expr.Item> items) {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name;
        }
        return names;
    }

    /** Items of a select list; null means every column. */
    private List<Expr.Item> items(String[] select) {
        return Expr.items(String.join(",", select == null ? columns : select));
    }

    private Object[] eval(List<Expr.Item> items, Object[] row) {
        Object[] v = new Object[items.size()];
        Function<String, Object> f = field(row);
        for (int i = 0; i < v.length; i++) {
            v[i] = items.get(i).node.ev(f, null);
        }
        return v;
    }

    @Override
    public DataSet where(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        return new MemDataSet(columns, () -> {
            Expr.Node n = Expr.compile(expr);
            List<Object[]> r = new ArrayList<>();
            for (Object[] row : rows()) {
                if (Expr.truth(n.ev(field(row), params))) {
                    r.add(row);
                }
            }
            return r;
        });
    }

    @Override
    public DataSet select(String fields) {
        List<Expr.Item> items = Expr.items(fields);
        return new MemDataSet(names(items), () -> {
            List<Object[]> r = new ArrayList<>();
            for (Object[] row : rows()) {
                r.add(eval(items, row));
            }
            return r;
        });
    }

    @Override
    public DataSet select(String[] fields) {
        return select(String.join(",", fields));
    }

    @Override
    public DataSet distinct() {
        return new MemDataSet(columns, () -> {
            Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
            for (Object[] row : rows()) {
                Object[] key = new Object[row.length];
                for (int i = 0; i < key.length; i++) {
                    Object v = row[i];
                    key[i] = v instanceof Number ? Expr.num(v).stripTrailingZeros()
                            : v instanceof Date ? (Object) ((Date) v).getTime() : v;
                }
                seen.putIfAbsent(Arrays.asList(key), row);
            }
            return new ArrayList<>(seen.values());
        });
    }

    /** Items "field [asc|desc]" (an item may hold several, comma-separated); nulls sort first. */
    @Override
    public DataSet orderBy(String[] fields) {
        return new MemDataSet(columns, () -> {
            List<Expr.Item> items = new ArrayList<>();
            for (String f : fields) {
                if (f != null && !f.trim().isEmpty()) {
                    items.addAll(Expr.items(f));
                }
            }
            List<Object[]> r = new ArrayList<>(rows());
            r.sort((a, b) -> {
                for (Expr.Item it : items) {
                    Object x = it.node.ev(field(a), null);
                    Object y = it.node.ev(field(b), null);
                    int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Expr.compare(x, y);
                    if (c != 0) {
                        return it.desc ? -c : c;
                    }
                }
                return 0;
            });
            return r;
        });
    }

    /** finish() gives one row per distinct value of the fields, in the order first seen (no aggregates). */
    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        // No aggregate is worked out here: finish only gives the distinct key rows, while the
        // platform's grouped data set also offers aggregates such as sum and count.
        return () -> select(fields).distinct();
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        // The join type is ignored in this stub, so finish always builds a left join, whereas the
        // platform's join follows the JoinType it is given.
        MemDataSet r = (MemDataSet) right;
        List<String[]> on = new ArrayList<>();
        String[][] select = new String[2][];
        return new JoinDataSet() {
            @Override
            public JoinDataSet on(String leftField, String rightField) {
                on.add(new String[]{leftField, rightField});
                return this;
            }

            @Override
            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                select[0] = leftFields;
                select[1] = rightFields;
                return this;
            }

            @Override
            public DataSet finish() {
                return joined(r, on, items(select[0]), r.items(select[1]));
            }
        };
    }

    /** LEFT join: each left row with every right row whose on-fields all equal; a left row without one is kept. */
    private DataSet joined(MemDataSet r, List<String[]> on, List<Expr.Item> li, List<Expr.Item> ri) {
        List<Expr.Item> all = new ArrayList<>(li);
        all.addAll(ri);
        return new MemDataSet(names(all), () -> {
            int[][] keys = new int[on.size()][];
            for (int k = 0; k < keys.length; k++) {
                keys[k] = new int[]{col(on.get(k)[0]), r.col(on.get(k)[1])};
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] a : rows()) {
                boolean hit = false;
                for (Object[] b : r.rows()) {
                    boolean match = true;
                    for (int[] k : keys) {
                        match = match && Expr.eq(a[k[0]], b[k[1]]);
                    }
                    if (match) {
                        out.add(concat(eval(li, a), r.eval(ri, b)));
                        hit = true;
                    }
                }
                if (!hit) {
                    out.add(concat(eval(li, a), r.eval(ri, null)));
                }
            }
            return out;
        });
    }

    private static Object[] concat(Object[] a, Object[] b) {
        Object[] v = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, v, a.length, b.length);
        return v;
    }

    /** All rows of both, by position (union all); the column names are this one's. */
    @Override
    public DataSet union(DataSet other) {
        MemDataSet o = (MemDataSet) other;
        if (o.columns.length != columns.length) {
            throw new IllegalArgumentException("union 的列数不同: " + Arrays.toString(columns) + " / "
                    + Arrays.toString(o.columns));
        }
        return new MemDataSet(columns, () -> {
            List<Object[]> r = new ArrayList<>(rows());
            r.addAll(o.rows());
            return r;
        });
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(columns, this::rows);
    }

    @Override
    public Iterator<Row> iterator() {
        // The rows are kept after the first read, so this stub's data set can be iterated any
        // number of times; a platform data set can be read only once, which is why copy is needed
        // there.
        Iterator<Object[]> it = rows().iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new MemRow(it.next());
            }
        };
    }

    /**
     * Does nothing in this stub; the platform's close releases the resources the data set holds.
     */
    @Override
    public void close() {
    }

    private final class MemRow implements Row {
        private final Object[] values;

        MemRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[col(field)];
        }

        @Override
        public String getString(String field) {
            return Expr.str(get(field));
        }

        @Override
        public Long getLong(String field) {
            BigDecimal d = Expr.num(get(field));
            return d == null ? null : d.longValue();
        }

        @Override
        public Integer getInteger(String field) {
            BigDecimal d = Expr.num(get(field));
            return d == null ? null : d.intValue();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Expr.num(get(field));
        }

        @Override
        public Date getDate(String field) {
            return Expr.date(get(field));
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : Expr.bool(v);
        }
    }
}
