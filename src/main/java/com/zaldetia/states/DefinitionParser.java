package com.zaldetia.states;

import com.peltanor.platform.Event;
import com.zaldetia.states.transition.Expression;
import com.zaldetia.states.transition.Performer;
import com.zaldetia.states.transition.PredicateFactory;
import com.zaldetia.states.transition.State;
import com.zaldetia.states.transition.StateTransition;
import com.zaldetia.states.transition.Transition;
import com.zaldetia.states.transition.Transitions;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Accumulates state classes and transitions across every definition added through one parser.
 */
class DefinitionParser<S>  {

  private List<Class<? extends StateMachineDefinition>> definitions = new ArrayList<>();
  /**
   * Keyed by State annotation value. A later definition with the same state name replaces the
   * earlier class.
   */
  private HashMap<String, Class<? extends StateObject<S>>> states = new HashMap<>();
  private List<AbstractTransition<S>> transitions = new ArrayList<>();
  private StateMachineBase<S> machine;

  public DefinitionParser(StateMachineBase<S> machine) {
    this.machine = machine;
  }

  /**
   * Only classes declared directly in clz are seen, so nested classes inherited from a superclass
   * are skipped.
   */
  private Map<String, Class<? extends StateObject<S>>> getStates(Class<? extends StateMachineDefinition> clz) {
    Map<String, Class<? extends StateObject<S>>> ret = new HashMap<>();

    for(Class clazz : clz.getDeclaredClasses()) {
      if(clazz.getAnnotation(State.class) != null) {
        // With duplicate names in one class, whichever is put last wins.
        ret.put(((State) clazz.getAnnotation(State.class)).value(), (Class<? extends StateObject<S>>) clazz);
      }
    }
    return ret;
  }

  /**
   * Finds a constructor of the given class whose first parameter matches the type
   * of the passed parameter [arg].
   * @param clz the class
   * @param arg the argument
   * @return The constructor sought
   */
  Constructor grabContructor(Class clz, Object arg) {
    try {
      // getConstructor needs a public constructor whose single parameter is exactly arg's runtime
      // class. A subclass or interface match throws NoSuchMethodException and is handled below.
      Constructor constructor = (arg != null) ? clz.getConstructor(arg.getClass()) : null;
      if(constructor != null) {
        return constructor;
      }  else if(clz != null){
        // Declared constructors are searched only when the class has no public ones.
        for(Constructor ctr : (clz.getConstructors().length==0 ? clz.getDeclaredConstructors() : clz.getConstructors() )) {
          Class[] types = ctr.getParameterTypes();
          if(types != null
              && types.length > 0
              && ((arg != null && types[0] == arg.getClass()) || (arg == null && types[0] == null))) {
            return ctr;
          }
        }
      }
    } catch(NoSuchMethodException ne) {
          // Only reached with a non-null arg, since getConstructor is called only in that case.
          for(Constructor ctr : (clz.getConstructors().length==0 ? clz.getDeclaredConstructors() : clz.getConstructors() )) {
            Class[] types = ctr.getParameterTypes();
            if(types != null
                && types.length > 0
                && (types[0].isAssignableFrom(arg.getClass()))) {
              return ctr;
            }
          }
    } catch (SecurityException e) {
      machine.logDefinitionParserException(e);
    } catch (IllegalArgumentException e) {
      machine.logDefinitionParserException(e);
    }
    return null;
  }

  /**
   * Instantiate any class give the class to instantiate and the argument instance.
   *
   * @param clz the class of the object you need
   * @param arg the object expected
   * @param <T> any object class instance
   * @return a newly created instance of the class instance
   */
  <T> T grabInstance(Class<T> clz, Object arg) {
    T t = null;
    // Static nested classes are always created through their no-arg constructor, ignoring arg. If
    // that fails, the error is logged and the constructor lookup below is tried.
    if(clz != null && Modifier.isStatic(clz.getModifiers())) {
      try {
        return clz.newInstance();
      } catch (InstantiationException e) {
        machine.logDefinitionParserException(e);
      } catch (IllegalAccessException e) {
        machine.logDefinitionParserException(e);
      }
    }
    Constructor ctr = grabContructor(clz, arg);
    try {
      // no matching constructor and no argument: fall back to a public no-arg constructor
      if(ctr == null && arg == null && clz != null) {
        for(Constructor<?> constructor :clz.getConstructors()) {
          if(constructor.getParameterTypes() == null
              || constructor.getParameterTypes().length == 0) {

            // The constructor is public, but the class itself may not be.
            constructor.setAccessible(true);
            // A null argument array is accepted for a zero-parameter constructor.
            return (T) constructor.newInstance(null);
          }
        }

      } else if(ctr != null){
        ctr.setAccessible(true);
        return (T) ctr.newInstance(arg);
      }
    } catch (InstantiationException e) {
      machine.logDefinitionParserException(e);
    } catch (IllegalAccessException e) {
      machine.logDefinitionParserException(e);
    } catch (IllegalArgumentException e) {
      machine.logDefinitionParserException(e);
    } catch (InvocationTargetException e) {
      machine.logDefinitionParserException(e);
    }
    // Failures are logged, not thrown, so callers must handle null.
    return t;
  }

  private AbstractTransition<S> createTransitionFromAnnotation(final Transition transition, final String fromState) {
    return createTransitionFromAnnotation(transition, AbstractState.IS(fromState));
  }

  private AbstractTransition<S> createTransitionFromAnnotation(final Transition transition, final Predicate<String> from) {
    final String toState = transition.to();

    if(toState == null) {
      throw new IllegalArgumentException("To state is NULL in Transition " + transition);
    }
    final Class[] eventArray = transition.on();
    if(eventArray == null || eventArray.length == 0) {
      throw new IllegalArgumentException("On Events are absent in Transition " + transition);
    }
    Expression expression = transition.predicate();
    Predicate<Event<?>> predicate = null;
    // An Expression with entity None falls back to predicateClass. Otherwise PredicateFactory
    // builds the constraint.
    if(expression.entity() == Expression.Entity.None) {
     final Class<? extends Predicate> predClass = transition.predicateClass();
      // A fresh predicate is built on every evaluation, with the current state object as its
      // constructor argument. If it cannot be built, the event is rejected. A missing class or
      // TruePredicate yields the always-true constraint.
      predicate = (predClass != null && predClass != Transition.TruePredicate.class) ? new Predicate<Event<?>>() {

        @Override
        public boolean apply(Event<?> event) {
          StateObject<S> stateObject = null;
          if(machine.state() != null) {
            stateObject = machine.stateObjectForName(machine.state());
          }
          Predicate p = grabInstance(predClass, stateObject);
          return (p != null) ? p.apply(event) : false;
        }
      } : TransitionHelper.truePredicate;
    } else {
      predicate = PredicateFactory.createPredicate(expression);
    }

    @SuppressWarnings("unchecked")
    final Class<? extends Performer> performer = transition.performer();

    return (AbstractTransition<S>) TransitionHelper.transition()
        .from(from)
        .to(toState)
        .constraint(predicate)
        .perform(new Performer<StateObject>() {
          @SuppressWarnings("unchecked")
          @Override
          public boolean perform(StateTransition<StateObject> transition) {
            Performer p = null;
            if(performer != null) {
              try {
                if(transition.from() != null) {
                  p = grabInstance(performer, transition.from());
                }
                if(p == null && transition.to() != null) {
                  p = grabInstance(performer, transition.to());
                }
                if(p == null) {
                  p = grabInstance(performer, null);
                }
                // Returns false when no performer instance could be built.
                return (p != null) ? p.perform(transition) : false;
              } catch (SecurityException e) {
                machine.logDefinitionParserException(e);
              } catch (IllegalArgumentException e) {
                machine.logDefinitionParserException(e);
              }
            }
            return false;
          }
        })
        .when(eventArray)
        .occurs();
  }

  private void transitionsForClass(final Class<?> clz) {
    Transitions annotation = clz.getAnnotation(Transitions.class);

    if(annotation != null) {
      Transition[] trans = annotation.value();
      State s = clz.getAnnotation(State.class);
      // A state class carrying Transitions but no State annotation contributes nothing.
      if (s != null) {
        for (final Transition transition : trans) {
          transitions.add(createTransitionFromAnnotation(transition, s.value()));
        }
      }
    }
  }

  /**
   * Extract the transitions declared with a {@link Transitions} annotation on the
   * definition class [clz] itself, which is a subclass of {@link StateMachineDefinition}.
   *
   * @param clz a definition class.
   */
  private void transitionsFromDefinition(Class<? extends StateMachineDefinition> clz) {
    Transitions transitionsAnnotation = clz.getAnnotation(Transitions.class);
    if(transitionsAnnotation != null) {
      for(Transition transition : transitionsAnnotation.value()) {
        // fromAnyOf wins over fromAnyExcept. With neither set, the transition applies from any
        // state.
        if(transition.fromAnyOf().length > 0) {
          transitions.add(createTransitionFromAnnotation(transition, AbstractState.IS(transition.fromAnyOf())));
        } else if(transition.fromAnyExcept().length > 0){
          transitions.add(createTransitionFromAnnotation(transition, AbstractState.ANYSTATE_EXCEPT(transition.fromAnyExcept())));
        } else {
          transitions.add(createTransitionFromAnnotation(transition, AbstractState.ANYSTATE));
        }
      }
    }
  }

  /**
   * Add the state machine definition. Internally this parser looks up all classes decorated as inner
   * classes with a {@link com.zaldetia.states.transition.State} annotation, and adds them to the list
   * of states. It also parses the definitions decorated with {@link Transitions }
   * @param clazz any class that is an instance of {@link StateMachineDefinition}. This will get nested
   *              classes decorated with {@link com.zaldetia.states.transition.State} to figure out
   *              the available states. Definitions set on the inner class self.
   */
  void addDefinition(Class<? extends StateMachineDefinition> clazz) {
    // add the machine definition class. This will help us find states, and stuff
    definitions.add(clazz);
    // Same-named states replace earlier classes before transitions are collected.
    states.putAll(getStates(clazz));
    // iterate through the states and pick up the transitions from states level
    for(Class<? extends StateObject<S>> stateClazz: states.values()) {
      // This walks every state collected so far, including those from earlier definitions, so
      // their state-level transitions are appended again on each call.
      transitionsForClass(stateClazz);
    }
    // add stuff from definitions
    transitionsFromDefinition(clazz);
  }


  public List<AbstractTransition<S>> transitions() {
    return transitions;
  }

  public Map<String, Class<? extends StateObject<S>>> states() {
    return states;
  }

  /**
   * Unknown states get an always-true predicate. Otherwise the annotated class is built with the
   * state as argument, and may be null if it cannot be built.
   */
  public Predicate<Event<?>> restartTimerPredicate(final StateObject<S> state) {
    Class<? extends StateObject<S>> clz = states.get(state.name());
    if(clz != null && clz.getAnnotation(State.class) != null) {
      return grabInstance(clz.getAnnotation(State.class).restartTimerOnReEnter(), state);
    }
    // default is always true
    return new Transition.TruePredicate();
  }

  /**
   * Unknown states are never reused.
   */
  public boolean isReuseableState(S state) {
    Class<? extends StateObject<S>> clz = states.get(state);
    if(clz != null && clz.getAnnotation(State.class) != null) {
      return clz.getAnnotation(State.class).reuseOnReEnter();
    }
    return false;
  }

  StateObject<S> instanceForState(S state) {
    // Built without an argument. Null when the state is unknown or construction fails.
    return grabInstance(states.get(state), null);
  }
}
