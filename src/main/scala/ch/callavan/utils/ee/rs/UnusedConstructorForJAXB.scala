package ch.callavan.utils.ee.rs

import scala.annotation.unused

/** Marks a constructor that is only there for JAXB.
  */
class UnusedConstructorForJAXB
    extends unused("we need a default constructor accessible from Java for interoperability with JAXB")
