/*
 * Immutable singly linked list node; fromList turns a java.util.List into a chain of nodes in the
 * same order, with null marking the end.
 */
package com.apptimize;

import java.util.List;

public class ListNode<T> {
    private final T value;
    private final ListNode<T> next;

    public ListNode(T value, ListNode<T> next) {
        this.value = value;
        this.next = next;
    }
    private static <T> ListNode<T> buildNode(List<T> list, int i) {
        // Builds from the tail back by recursing once per element, so recursion depth equals the
        // list size; an empty list yields null.
        return i == list.size() ? null : new ListNode<>(list.get(i), buildNode(list, i + 1));
    }
    public static <T> ListNode<T> fromList(List<T> list) {
        return buildNode(list, 0);
    }
    public T getValue() {
        return value;
    }

    public ListNode<T> getNext() {
        return next;
    }
}
