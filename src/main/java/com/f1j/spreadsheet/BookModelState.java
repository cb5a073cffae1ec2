package com.f1j.spreadsheet;

/**
 * The state a BookModelImpl keeps beside its view and controller. It holds nothing yet: the model's
 * settings all live in the view, the controller and the book.
 */
final class BookModelState {
}
