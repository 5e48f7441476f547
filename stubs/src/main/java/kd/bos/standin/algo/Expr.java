/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.standin.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * The stand-in's one expression language (DataSet where/filter/select/orderBy, QFilter evaluation), SQL-like:
 * = == <> != > < >= <=, and/or/not, [not] in (...), [not] like '%x%', is [not] null, + - * / (+ joins strings),
 * CONCAT(...), case [x] when ... then ... [else ...] end, literals 'x' 1 1.5 null true false, parentheses.
 * A name is a field (the field function; it throws IllegalArgumentException for an unknown name), else a param;
 * {@code @name} and {@code :name} are params only. Values compare across types: '5' = 5, a date with
 * 'yyyy-MM-dd[ HH:mm:ss]'; a comparison with null is false.
 */
public final class Expr {

    interface Node {
        Object ev(Function<String, Object> f, Map<String, Object> p);
    }

    /** One item of a comma list: "expr [as alias] [asc|desc]"; name is the alias, else the item's text. */
    static final class Item {
        final Node node;
        final String name;
        final boolean desc;

        Item(Node node, String name, boolean desc) {
            this.node = node;
            this.name = name;
            this.desc = desc;
        }
    }

    private static final class Tok {
        final char type; // S string, N number, I name, P param, O operator, E end
        final String text;
        final int pos;
        final int end;

        Tok(char type, String text, int pos, int end) {
            this.type = type;
            this.text = text;
            this.pos = pos;
            this.end = end;
        }
    }

    private static final List<String> CMP = Arrays.asList("=", "==", "<>", "!=", ">", "<", ">=", "<=");
    private final String src;
    private final List<Tok> toks;
    private int i;

    private Expr(String src) {
        this.src = src;
        this.toks = lex(src);
    }

    public static Object eval(String expr, Function<String, Object> field, Map<String, Object> params) {
        return compile(expr).ev(field, params);
    }

    static Node compile(String expr) {
        Expr e = new Expr(expr);
        Node n = e.or();
        e.end();
        return n;
    }

    static List<Item> items(String list) {
        Expr e = new Expr(list);
        List<Item> r = new ArrayList<>();
        do {
            int from = e.peek().pos;
            Node n = e.or();
            String name = list.substring(from, e.toks.get(e.i - 1).end).trim();
            if (e.kw("as")) {
                Tok t = e.next();
                if (t.type != 'I') {
                    throw e.err("as 后缺少别名");
                }
                name = t.text;
            }
            boolean desc = e.kw("desc");
            if (!desc) {
                e.kw("asc");
            }
            r.add(new Item(n, name, desc));
        } while (e.op(","));
        e.end();
        return r;
    }

    // ---- parser ----

    /** or-level (true) or and-level (false). */
    private Node logic(boolean or) {
        Node l = or ? logic(false) : not();
        while (kw(or ? "or" : "and")) {
            final Node a = l;
            final Node b = or ? logic(false) : not();
            l = or ? (f, p) -> truth(a.ev(f, p)) || truth(b.ev(f, p)) : (f, p) -> truth(a.ev(f, p)) && truth(b.ev(f, p));
        }
        return l;
    }

    private Node or() {
        return logic(true);
    }

    private Node not() {
        if (kw("not")) {
            Node a = not();
            return (f, p) -> !truth(a.ev(f, p));
        }
        return cmp();
    }

    private Node cmp() {
        Node l = add();
        Tok t = peek();
        if (t.type == 'O' && CMP.contains(t.text)) {
            i++;
            Node r = add();
            return (f, p) -> test(t.text, compare(l.ev(f, p), r.ev(f, p)));
        }
        if (kw("is")) {
            boolean neg = kw("not");
            if (!kw("null")) {
                throw err("is 后缺少 null");
            }
            return (f, p) -> (l.ev(f, p) == null) != neg;
        }
        boolean neg = at(0, "not") && (at(1, "like") || at(1, "in"));
        if (neg) {
            i++;
        }
        if (kw("like")) {
            Node r = add();
            return (f, p) -> {
                Object v = l.ev(f, p);
                Object pat = r.ev(f, p);
                return v != null && pat != null && like(str(v), str(pat)) != neg;
            };
        }
        if (kw("in")) {
            expect("(");
            List<Node> list = new ArrayList<>();
            while (!op(")")) {
                list.add(add());
                if (!op(",")) {
                    expect(")");
                    break;
                }
            }
            return (f, p) -> {
                Object v = l.ev(f, p);
                if (v == null) {
                    return false;
                }
                for (Node n : list) {
                    if (eq(v, n.ev(f, p))) {
                        return !neg;
                    }
                }
                return neg;
            };
        }
        return l;
    }

    private Node add() {
        return term("+-");
    }

    /** A left-to-right chain of the operators in ops (plus and minus, or times and divide). */
    private Node term(String ops) {
        Node l = "+-".equals(ops) ? term("*/") : unary();
        while (peek().type == 'O' && ops.contains(peek().text)) {
            char o = next().text.charAt(0);
            final Node a = l;
            final Node b = "+-".equals(ops) ? term("*/") : unary();
            l = (f, p) -> o == '+' ? plus(a.ev(f, p), b.ev(f, p)) : arith(o, a.ev(f, p), b.ev(f, p));
        }
        return l;
    }

    private Node unary() {
        if (op("-")) {
            Node a = unary();
            return (f, p) -> arith('-', 0L, a.ev(f, p));
        }
        return primary();
    }

    private Node primary() {
        Tok t = next();
        if (t.type == 'S') {
            return (f, p) -> t.text;
        }
        if (t.type == 'N') {
            Object v = t.text.indexOf('.') < 0 ? (Object) Long.valueOf(t.text) : new BigDecimal(t.text);
            return (f, p) -> v;
        }
        if (t.type == 'P') {
            return (f, p) -> {
                if (p == null || !p.containsKey(t.text)) {
                    throw new IllegalArgumentException("缺少参数 " + t.text + ": " + src);
                }
                return p.get(t.text);
            };
        }
        if (t.type == 'O' && "(".equals(t.text)) {
            Node n = or();
            expect(")");
            return n;
        }
        if (t.type != 'I') {
            throw new IllegalArgumentException("表达式错误（缺少值，位置 " + t.pos + "）: " + src);
        }
        String w = t.text.toLowerCase();
        if ("null".equals(w) || "true".equals(w) || "false".equals(w)) {
            Object v = "null".equals(w) ? null : Boolean.valueOf(w);
            return (f, p) -> v;
        }
        if ("case".equals(w)) {
            return caseExpr();
        }
        if (op("(")) {
            List<Node> args = new ArrayList<>();
            if (!op(")")) {
                do {
                    args.add(or());
                } while (op(","));
                expect(")");
            }
            // Only CONCAT is accepted as a function here, and any other function name throws,
            // whereas the platform's expressions support further functions.
            if (!"concat".equals(w)) {
                throw err("不支持的函数 " + t.text);
            }
            return (f, p) -> {
                StringBuilder b = new StringBuilder();
                for (Node a : args) {
                    Object v = a.ev(f, p);
                    b.append(v == null ? "" : str(v));
                }
                return b.toString();
            };
        }
        return (f, p) -> {
            try {
                return f.apply(t.text);
            } catch (IllegalArgumentException e) {
                if (p != null && p.containsKey(t.text)) {
                    return p.get(t.text);
                }
                throw e;
            }
        };
    }

    private Node caseExpr() {
        Node subject = at(0, "when") ? null : or();
        List<Node[]> whens = new ArrayList<>();
        while (kw("when")) {
            Node w = or();
            if (!kw("then")) {
                throw err("缺少 then");
            }
            whens.add(new Node[]{w, or()});
        }
        Node other = kw("else") ? or() : null;
        if (whens.isEmpty() || !kw("end")) {
            throw err("case 缺少 when 或 end");
        }
        return (f, p) -> {
            Object s = subject == null ? null : subject.ev(f, p);
            for (Node[] w : whens) {
                Object c = w[0].ev(f, p);
                if (subject == null ? truth(c) : eq(s, c)) {
                    return w[1].ev(f, p);
                }
            }
            return other == null ? null : other.ev(f, p);
        };
    }

    private Tok peek() {
        return toks.get(i);
    }

    private Tok next() {
        Tok t = toks.get(i);
        if (t.type != 'E') {
            i++;
        }
        return t;
    }

    private boolean at(int k, String word) {
        Tok t = toks.get(Math.min(i + k, toks.size() - 1));
        return t.type == 'I' && t.text.equalsIgnoreCase(word);
    }

    private boolean kw(String word) {
        if (at(0, word)) {
            i++;
            return true;
        }
        return false;
    }

    private boolean op(String o) {
        if (peek().type == 'O' && peek().text.equals(o)) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(String o) {
        if (!op(o)) {
            throw err("缺少 " + o);
        }
    }

    private void end() {
        if (peek().type != 'E') {
            throw err("多余的内容");
        }
    }

    private IllegalArgumentException err(String msg) {
        return new IllegalArgumentException("表达式错误（" + msg + "，位置 " + peek().pos + "）: " + src);
    }

    private static boolean isName(char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    private static List<Tok> lex(String s) {
        List<Tok> r = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (true) {
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i >= n) {
                r.add(new Tok('E', "", n, n));
                return r;
            }
            char c = s.charAt(i);
            int st = i;
            if (c == '\'') {
                StringBuilder b = new StringBuilder();
                for (i++; ; i++) {
                    if (i >= n) {
                        throw new IllegalArgumentException("表达式错误（字符串未结束）: " + s);
                    }
                    if (s.charAt(i) != '\'') {
                        b.append(s.charAt(i));
                    } else if (i + 1 < n && s.charAt(i + 1) == '\'') {
                        b.append('\'');
                        i++;
                    } else {
                        i++;
                        break;
                    }
                }
                r.add(new Tok('S', b.toString(), st, i));
            } else if (Character.isDigit(c)) {
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                r.add(new Tok('N', s.substring(st, i), st, i));
            } else if (isName(c) || (c == '@' || c == ':') && i + 1 < n && isName(s.charAt(i + 1))) {
                boolean param = !isName(c);
                i++;
                while (i < n && (isName(s.charAt(i)) || Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                r.add(new Tok(param ? 'P' : 'I', s.substring(param ? st + 1 : st, i), st, i));
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                String o = CMP.contains(two) ? two : String.valueOf(c);
                if (o.length() == 1 && "()+-*/,=<>".indexOf(c) < 0) {
                    throw new IllegalArgumentException("表达式错误（不认识的字符 " + c + "）: " + s);
                }
                i += o.length();
                r.add(new Tok('O', o, st, i));
            }
        }
    }

    // ---- values ----

    static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    static String str(Object v) {
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            for (String fmt : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"}) {
                SimpleDateFormat sdf = new SimpleDateFormat(fmt);
                sdf.setLenient(false);
                ParsePosition pp = new ParsePosition(0);
                Date d = sdf.parse(s, pp);
                if (d != null && pp.getIndex() == s.length()) {
                    return d;
                }
            }
        }
        return null;
    }

    static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return num(v).signum() != 0;
        }
        return "1".equals(str(v)) || "true".equalsIgnoreCase(str(v));
    }

    /** Compares across types; null when either side is null. */
    static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            if (x != null && y != null) {
                return Long.compare(x.getTime(), y.getTime());
            }
        } else if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return str(a).compareTo(str(b));
    }

    static boolean eq(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    private static boolean test(String op, Integer c) {
        return c != null && (">".equals(op) ? c > 0 : "<".equals(op) ? c < 0 : ">=".equals(op) ? c >= 0
                : "<=".equals(op) ? c <= 0 : "<>".equals(op) || "!=".equals(op) ? c != 0 : c == 0);
    }

    private static Object plus(Object a, Object b) {
        if (a instanceof String || b instanceof String) {
            return a == null || b == null ? null : str(a) + str(b);
        }
        return arith('+', a, b);
    }

    private static Object arith(char o, Object a, Object b) {
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x == null || y == null || o == '/' && y.signum() == 0) {
            return null;
        }
        BigDecimal r = o == '+' ? x.add(y) : o == '-' ? x.subtract(y) : o == '*' ? x.multiply(y)
                : x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        boolean whole = o != '/' && isWhole(a) && isWhole(b);
        return whole ? (Object) r.longValue() : r;
    }

    private static boolean isWhole(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    /** SQL like: % any run, _ one character; case is ignored. */
    private static boolean like(String v, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else if (Character.isLetterOrDigit(c)) {
                re.append(c);
            } else {
                re.append('\\').append(c);
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(v).matches();
    }
}
