/* Stand-in for the platform's dataset engine (kd.bos.algo): parses and evaluates select items. In memory, doing the real work. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

/**
 * One compiled select item: an expression over the columns of a row meta, plus the output
 * column it produces.
 *
 * Grammar: identifiers [A-Za-z_][A-Za-z0-9_.]* are column names (looked up exactly, dots
 * included); integer, decimal and single-quoted string literals; + - * / with the usual
 * precedence and parentheses. An alias is the last token when it is an
 * identifier after "as" (any case) or directly after a complete operand.
 */
final class Expr {

    private static final int IDENT = 0;
    private static final int INT = 1;
    private static final int DEC = 2;
    private static final int STR = 3;
    private static final int OP = 4;
    private static final int LPAREN = 5;
    private static final int RPAREN = 6;

    private final Node node;
    private final Field field;

    private Expr(Node node, Field field) {
        this.node = node;
        this.field = field;
    }

    /** The output column: its name and type. */
    Field field() {
        return field;
    }

    /** Evaluates the expression against one row of the source meta. */
    Object eval(Object[] row) {
        return node.eval(row);
    }

    /** Compiles an item that may end with an alias. */
    static Expr compileItem(String item, RowMeta meta) {
        List<Token> tokens = tokenize(item);
        int n = tokens.size();
        String alias = null;
        int exprEnd = n;
        if (n >= 3 && tokens.get(n - 1).kind == IDENT && tokens.get(n - 2).kind == IDENT
            && tokens.get(n - 2).text.equalsIgnoreCase("as")) {
            alias = tokens.get(n - 1).text;
            exprEnd = n - 2;
        } else if (n >= 2 && tokens.get(n - 1).kind == IDENT && isOperandEnd(tokens.get(n - 2))) {
            alias = tokens.get(n - 1).text;
            exprEnd = n - 1;
        }
        return compile(item, tokens.subList(0, exprEnd), alias, meta);
    }

    /** Compiles a whole expression under the given output name. */
    static Expr compileExpression(String expr, String alias, RowMeta meta) {
        return compile(expr, tokenize(expr), alias, meta);
    }

    private static Expr compile(String source, List<Token> tokens, String alias, RowMeta meta) {
        if (tokens.isEmpty()) {
            throw new IllegalArgumentException("Empty expression in: '" + source + "'");
        }
        Parser parser = new Parser(source, tokens, meta);
        Node node = parser.parseSum();
        if (parser.pos < tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + tokens.get(parser.pos).text
                + "' in expression: '" + source + "'");
        }
        String name = alias;
        if (name == null) {
            if (tokens.size() == 1 && tokens.get(0).kind == IDENT) {
                name = tokens.get(0).text;
            } else {
                Token first = tokens.get(0);
                Token last = tokens.get(tokens.size() - 1);
                name = source.substring(first.start, last.end).trim();
            }
        }
        return new Expr(node, new Field(name, node.type()));
    }

    private static boolean isOperandEnd(Token token) {
        return token.kind == IDENT || token.kind == INT || token.kind == DEC
            || token.kind == STR || token.kind == RPAREN;
    }

    private static List<Token> tokenize(String text) {
        List<Token> tokens = new ArrayList<Token>();
        int i = 0;
        int len = text.length();
        while (i < len) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_') {
                int start = i;
                i++;
                while (i < len && isIdentPart(text.charAt(i))) {
                    i++;
                }
                tokens.add(new Token(IDENT, text.substring(start, i), start, i));
            } else if (c >= '0' && c <= '9') {
                int start = i;
                while (i < len && isDigit(text.charAt(i))) {
                    i++;
                }
                int kind = INT;
                if (i + 1 < len && text.charAt(i) == '.' && isDigit(text.charAt(i + 1))) {
                    kind = DEC;
                    i++;
                    while (i < len && isDigit(text.charAt(i))) {
                        i++;
                    }
                }
                tokens.add(new Token(kind, text.substring(start, i), start, i));
            } else if (c == '\'') {
                int end = text.indexOf('\'', i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed string literal in: '" + text + "'");
                }
                Token token = new Token(STR, text.substring(i, end + 1), i, end + 1);
                token.value = text.substring(i + 1, end);
                tokens.add(token);
                i = end + 1;
            } else if (c == '+' || c == '-' || c == '*' || c == '/') {
                tokens.add(new Token(OP, String.valueOf(c), i, i + 1));
                i++;
            } else if (c == '(') {
                tokens.add(new Token(LPAREN, "(", i, i + 1));
                i++;
            } else if (c == ')') {
                tokens.add(new Token(RPAREN, ")", i, i + 1));
                i++;
            } else {
                throw new IllegalArgumentException("Unexpected character '" + c
                    + "' in expression: '" + text + "'");
            }
        }
        return tokens;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isIdentPart(char c) {
        return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || isDigit(c) || c == '_' || c == '.';
    }

    /** Builds a constant for an integer literal: Integer when it fits, else Long. */
    private static Node integerLiteral(String digits) {
        long value = Long.parseLong(digits);
        if (value == (int) value) {
            return new Const(Integer.valueOf((int) value), DataType.IntegerType);
        }
        return new Const(Long.valueOf(value), DataType.LongType);
    }

    private static final class Token {
        final int kind;
        final String text;
        final int start;
        final int end;
        String value;

        Token(int kind, String text, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    /** Recursive descent over the token list. */
    private static final class Parser {
        private final String source;
        private final List<Token> tokens;
        private final RowMeta meta;
        int pos;

        Parser(String source, List<Token> tokens, RowMeta meta) {
            this.source = source;
            this.tokens = tokens;
            this.meta = meta;
        }

        Node parseSum() {
            Node left = parseProduct();
            while (isOp("+") || isOp("-")) {
                char op = tokens.get(pos++).text.charAt(0);
                left = new Binary(op, left, parseProduct());
            }
            return left;
        }

        Node parseProduct() {
            Node left = parseFactor();
            while (isOp("*") || isOp("/")) {
                char op = tokens.get(pos++).text.charAt(0);
                left = new Binary(op, left, parseFactor());
            }
            return left;
        }

        Node parseFactor() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("Expression ends too early: '" + source + "'");
            }
            Token token = tokens.get(pos++);
            switch (token.kind) {
                case IDENT:
                    int index = meta.requireIndex(token.text);
                    return new Column(index, meta.fieldAt(index).getDataType());
                case INT:
                    return integerLiteral(token.text);
                case DEC:
                    return new Const(new BigDecimal(token.text), DataType.BigDecimalType);
                case STR:
                    return new Const(token.value, DataType.StringType);
                case LPAREN:
                    Node inner = parseSum();
                    if (pos >= tokens.size() || tokens.get(pos).kind != RPAREN) {
                        throw new IllegalArgumentException("Missing ')' in expression: '"
                            + source + "'");
                    }
                    pos++;
                    return inner;
                default:
                    break;
            }
            throw new IllegalArgumentException("Unexpected '" + token.text
                + "' in expression: '" + source + "'");
        }

        private boolean isOp(String op) {
            return pos < tokens.size() && tokens.get(pos).kind == OP
                && tokens.get(pos).text.equals(op);
        }
    }

    private interface Node {
        Object eval(Object[] row);

        DataType type();
    }

    private static final class Column implements Node {
        private final int index;
        private final DataType type;

        Column(int index, DataType type) {
            this.index = index;
            this.type = type;
        }

        public Object eval(Object[] row) {
            return row[index];
        }

        public DataType type() {
            return type;
        }
    }

    private static final class Const implements Node {
        private final Object value;
        private final DataType type;

        Const(Object value, DataType type) {
            this.value = value;
            this.type = type;
        }

        public Object eval(Object[] row) {
            return value;
        }

        public DataType type() {
            return type;
        }
    }

    /** Arithmetic in BigDecimal; a null operand gives null. */
    private static final class Binary implements Node {
        private final char op;
        private final Node left;
        private final Node right;

        Binary(char op, Node left, Node right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        public Object eval(Object[] row) {
            BigDecimal a = Values.toBigDecimal(left.eval(row));
            BigDecimal b = Values.toBigDecimal(right.eval(row));
            if (a == null || b == null) {
                return null;
            }
            switch (op) {
                case '+':
                    return a.add(b);
                case '-':
                    return a.subtract(b);
                case '*':
                    return a.multiply(b);
                default:
                    return a.divide(b, MathContext.DECIMAL128);
            }
        }

        public DataType type() {
            return DataType.BigDecimalType;
        }
    }
}
