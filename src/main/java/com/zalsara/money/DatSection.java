package com.zalsara.money;

//section of the payee list: first letter and position of its first payee
public class DatSection {
  public char letter;
  public int position;

  public DatSection(char letter, int position) {
    this.letter = letter;
    this.position = position;
  }
} //class DatSection
