/*
 * Stand-in of the platform that loads the plug-in: a query condition tree that the stand-in's
 * store evaluates against records.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.dataentity.entity.Values;

/**
 * A condition on one property, or this condition joined with others; and/or change this filter
 * and apply to all of it so far, so a.or(b).and(c) means (a OR b) AND c.
 */
public class QFilter {

    private String property;
    private String cp;
    private Object value;

    /** Set when this filter is a join of two others. */
    private String join;
    private QFilter left;
    private QFilter right;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    private QFilter(QFilter from) {
        property = from.property;
        cp = from.cp;
        value = from.value;
        join = from.join;
        left = from.left;
        right = from.right;
    }

    public QFilter and(QFilter other) {
        return combine("AND", other);
    }

    public QFilter and(String property, String cp, Object value) {
        return combine("AND", new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        return combine("OR", other);
    }

    private QFilter combine(String how, QFilter other) {
        left = new QFilter(this);
        right = other;
        join = how;
        property = null;
        cp = null;
        value = null;
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The property paths this filter reads (for the stand-in's store). */
    public List<String> getProperties() {
        List<String> list = new ArrayList<>();
        if (join == null) {
            list.add(property);
        } else {
            list.addAll(left.getProperties());
            list.addAll(right.getProperties());
        }
        return list;
    }

    /** Evaluates the filter, reading property values through the resolver (for the stand-in's store). */
    public boolean test(Function<String, Object> resolver) {
        if (join != null) {
            return "AND".equals(join) ? left.test(resolver) && right.test(resolver)
                    : left.test(resolver) || right.test(resolver);
        }
        Object v = resolver.apply(property);
        switch (cp) {
            case "=":
                return Values.looseEquals(v, value);
            case "!=":
            case "<>":
                return !Values.looseEquals(v, value);
            case "in":
                for (Object o : items(value)) {
                    if (v != null && Values.looseEquals(v, o)) {
                        return true;
                    }
                }
                return false;
            case "is not null":
                return v != null;
            case "is null":
                return v == null;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            default:
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    @Override
    public String toString() {
        if (join != null) {
            return "(" + left + " " + join + " " + right + ")";
        }
        return property + " " + cp + (value == null ? "" : " " + value);
    }
}
