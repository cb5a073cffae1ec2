package com.f1j.swing;

import com.zenvarix.util.F1Exception;

import java.awt.BorderLayout;

import javax.swing.JFrame;

/**
 * Example of JBook in another program's window (the README shows it): a JFrame holding a JBook,
 * two values and a formula set, and the formula's result read back.
 */
public class JBookExample {
  private JBookExample() {
  }

  /**
   * Puts a JBook in the frame, enters 2 in A1, 3 in A2 and =A1+A2 in A3, and returns A3's value.
   */
  public static double run(JFrame frame) throws F1Exception {
    JBook book = new JBook();
    frame.getContentPane().add(book, BorderLayout.CENTER);
    // Rows and columns count from zero: (0, 0) is A1 and (2, 0) is A3.
    book.setNumber(0, 0, 2);
    book.setNumber(1, 0, 3);
    // The formula is given without a leading "="; A3 then holds 2 + 3 = 5.
    book.setFormula(2, 0, "A1+A2");
    return book.getNumber(2, 0);
  }

  public static void main(String[] args) throws F1Exception {
    JFrame frame = new JFrame("JBook");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // The values are set and read before the frame is sized and shown.
    double result = run(frame);
    System.out.println("A1+A2 = " + result);
    frame.setSize(480, 320);
    frame.setVisible(true);
  }
}
