/*
 * Evaluates a tree of expressions without recursion, using one mutable ArrayDeque as both work
 * queue and value stack. Traversable.run pushes the root, then repeatedly pops an expression and
 * runs the first stage of its step, which pushes its children and returns a second stage. The
 * second stages are gathered in reverse order and then run on the emptied deque, each popping its
 * children's results and pushing its own, until exactly one value must remain. Interp, Eval and
 * EvalSimple build steps from the Step0 helpers.
 */
package ch.callavan.utils

import scala.collection.mutable

object StackMachine:

  /**
   * Frame is the identity on functions and only marks the two stages; run applies a stage to the
   * deque.
   */
  private object Inner:
    def Frame[R](op: mutable.ArrayDeque[Any] => R): mutable.ArrayDeque[Any] => R = op

    def run[R](frame: mutable.ArrayDeque[Any] => R)(data: mutable.ArrayDeque[Any]): R = frame(data)

  object Step0:
    import Inner.*

    // Step0
    def pure[F[_], T](value: T): mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit =
      // A leaf: the first stage pushes no children, and the second pushes the value itself.
      Frame((queue: mutable.ArrayDeque[Any]) => Frame((queue0: mutable.ArrayDeque[Any]) => queue0.prepend(value)))

    def fn[F[_], T, T0, R](arg: F[T], f: T0 => R): mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit =
      Frame((queue: mutable.ArrayDeque[Any]) =>
        queue.prepend(arg)
        Frame((queue0: mutable.ArrayDeque[Any]) =>
          val arg = queue0.removeHead()
          queue0.prepend(f(arg.asInstanceOf[T0]))
        )
      )

    def fn[F[_], T, U, T0, U0, R](left: F[T], right: F[U], f: (T0, U0) => R)
    : mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit = {
      // Right is prepended before left so left sits at the head and is compiled first; its result
      // therefore lands in front of right's, and the second stage pops left then right.
      Frame((queue: mutable.ArrayDeque[Any]) =>
        queue.prepend(right).prepend(left)
        Frame((queue0: mutable.ArrayDeque[Any]) =>
          val left = queue0.removeHead()
          val right = queue0.removeHead()
          queue0.prepend(f(
            left.asInstanceOf[T0],
            right.asInstanceOf[U0])
          )
        )
      )
    }

    def fn[F[_], T, U: reflect.ClassTag, R](data: Iterable[F[T]], f: IArray[U] => R)
    : mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit =
      // n is taken before the children are pushed, so the second stage pops exactly one result per
      // child, in data order; an empty data gives f an empty IArray.
      Frame((queue: mutable.ArrayDeque[Any]) =>
        val n = data.size
        queue.prependAll(data)
        Frame((queue0: mutable.ArrayDeque[Any]) =>
          val data = IArray.fill[U](n)(queue0.removeHead().asInstanceOf[U])
          queue0.prepend(f(data))
        )
      )

  /*
   * A Traversable is a way to describe a Tree[F[_], T] (where
   * the parentheses act as function application of type application)
   * in a linear form (literally an Iterable[F[_], T]). We basically
   * do a postfix traversal, so we need to know how to take a root
   * T value and some number of Leaves and turn them into Branches
   * of the next root.
   */
  trait Traversable[F[_]]:
    /**
     * Applied to the work deque, the returned frame pushes the node's children and yields the
     * stage that later combines their results.
     */
    def step[T](expr: F[T]): mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit

  object Traversable:
    def interp[F[_], T](expr: F[T])(implicit stepper: Interp[F]): T = run(expr)(stepper)

    def evalAs[F[_], T, R](expr: F[T])(implicit stepper: Eval[F, R]): R = run(expr)(stepper)

    def evalSimpleAs[T, R](expr: T)(implicit stepper: EvalSimple[T, R]): R = run(expr)(stepper)

    private def run[F[_], T](expr: Any)(implicit stepper: Traversable[F]): T =
      // Compile into a list of frames
      def compile(
        queue: mutable.ArrayDeque[Any],
        frames: mutable.ArrayDeque[mutable.ArrayDeque[Any] => Unit]
      ): IterableOnce[mutable.ArrayDeque[Any] => Unit] =
        // Stops when no expression is left to expand; the deque is then empty and is reused as the
        // value stack.
        if queue.isEmpty then frames
        else
          val expr0 = queue.removeHead()
          // Prepending puts each later-compiled second stage first, so children run before
          // parents: for Add(a, b) the frames become [b, a, Add], giving the stack [a, b] before
          // Add pops a then b.
          compile(queue, frames.prepend(Inner.run(stepper.step(expr0.asInstanceOf[F[T]]))(queue)))

      val queue = mutable.ArrayDeque.empty[Any].prepend(expr)
      val frames = compile(queue, mutable.ArrayDeque.empty[mutable.ArrayDeque[Any] => Unit])
      frames.iterator.foreach(Inner.run(_)(queue))
      // An empty stack, or one with values left over, means the steps pushed and popped mismatched
      // counts of values.
      queue.size match
        case 0 =>
          throw IllegalStateException("No data left in stack")
        case 1 =>
          queue.head.asInstanceOf[T]
        case _ =>
          throw IllegalStateException(s"Too much data left in stack. [${queue.mkString(", ")}]")

  /**
   * Interprets an F[T] expression into a T, with helpers
   * that push values and combine them on the stack.
   */
  trait Interp[F[_]] extends Traversable[F]:

    // Step0
    def pure[T](value: T): mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit = Step0.pure[F, T](value)

    def fn[T, R](arg: F[T], f: T => R): mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit =
      Step0.fn[F, T, T, R](arg, f)

    def fn[T, U, R](left: F[T], right: F[U], f: (T, U) => R): mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit =
      Step0.fn[F, T, U, T, U, R](left, right, f)

    def fn[T: reflect.ClassTag, R](data: Iterable[F[T]], f: IArray[T] => R)
    : mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit = Step0.fn[F, T, T, R](data, f)

    // StepN
    def eval[T](f: F[T]): mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit

    def step[T](expr: F[T]): mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit = eval(expr)

  /**
   * A convenience to allow simple evaluation rules with a single output type
   */
  trait Eval[F[_], Out] extends Traversable[F]:

    // Step0
    def pure(value: Out): mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit = Step0.pure[F, Out](value)

    def fn[T](arg: F[T], f: Out => Out): mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit =
      Step0.fn[F, T, Out, Out](arg, f)

    def fn[T, U](left: F[T], right: F[U], f: (Out, Out) => Out): mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit =
      Step0.fn[F, T, U, Out, Out, Out](left, right, f)

    def fn[T](data: Iterable[F[T]], f: IArray[Out] => Out)(using reflect.ClassTag[Out])
    : mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit = Step0.fn[F, T, Out, Out](data, f)

    // StepN
    def eval[T](f: F[T]): mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit

    def step[T](expr: F[T]): mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit = eval(expr)

  /**
   * Fixes F to a constant type lambda, so every node is a T whatever its type argument, and eval
   * forwards to evalSimple.
   */
  trait EvalSimple[T, Out] extends Eval[[a] =>> T, Out]:
    def eval[U](expr: T): mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit = evalSimple(expr)
    def evalSimple(expr: T): mutable.ArrayDeque[Any] => mutable.ArrayDeque[Any] => Unit
