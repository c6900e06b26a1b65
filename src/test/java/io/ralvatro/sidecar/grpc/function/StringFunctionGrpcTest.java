/*
 * Tests the generated StringFunction stubs against an in-process server. Each test passes a
 * service to serve, which stores the server and channel in fields so that shutDown can close both
 * after the test. The blocking, async and future stubs are each checked for the reversed reply.
 * Failing calls are checked by the status code of the StatusRuntimeException they raise. The last
 * test reads the static descriptors and starts no server.
 */
package io.ralvatro.sidecar.grpc.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.protobuf.ProtoMethodDescriptorSupplier;
import io.grpc.protobuf.ProtoServiceDescriptorSupplier;
import io.grpc.stub.StreamObserver;
import io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Reply;
import io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Request;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

public class StringFunctionGrpcTest {

  /**
   * Set by serve and left null by tests that never call it, which is why shutDown checks both
   * fields for null.
   */
  private Server server;
  private ManagedChannel channel;

  /** Answers the request's value reversed, or fails with INVALID_ARGUMENT for an empty value. */
  private static final class Reverse extends StringFunctionGrpc.StringFunctionImplBase {
    @Override
    public void call(Request request, StreamObserver<Reply> responseObserver) {
      if (request.getValue().isEmpty()) {
        // Returning right after onError keeps onNext and onCompleted from running on a call that
        // has already been closed with an error.
        responseObserver.onError(Status.INVALID_ARGUMENT.withDescription("empty").asException());
        return;
      }
      // For example, "abc" is reversed to "cba", the value the tests below expect.
      String reversed = new StringBuilder(request.getValue()).reverse().toString();
      responseObserver.onNext(Reply.newBuilder().setValue(reversed).build());
      responseObserver.onCompleted();
    }
  }

  private ManagedChannel serve(StringFunctionGrpc.StringFunctionImplBase function) throws Exception {
    // A fresh unique name on each call pairs this server with this channel and keeps it apart from
    // other tests' servers.
    String name = InProcessServerBuilder.generateName();
    // directExecutor on both ends runs callbacks on the thread that delivers them rather than on a
    // separate pool.
    server = InProcessServerBuilder.forName(name).directExecutor().addService(function).build().start();
    channel = InProcessChannelBuilder.forName(name).directExecutor().build();
    return channel;
  }

  private static Request request(String value) {
    return Request.newBuilder().setValue(value).build();
  }

  /**
   * Passes only if call throws StatusRuntimeException with the given code. If call returns
   * normally, fail throws an AssertionError, which this catch does not trap.
   */
  private static void assertFailsWith(Status.Code code, Runnable call) {
    try {
      call.run();
      fail("expected " + code);
    } catch (StatusRuntimeException e) {
      assertEquals(code, e.getStatus().getCode());
    }
  }

  @After
  public void shutDown() {
    if (channel != null) {
      // shutdownNow cancels calls still open, such as the one in the deadline test whose service
      // never answers.
      channel.shutdownNow();
    }
    if (server != null) {
      server.shutdownNow();
    }
  }

  @Test
  public void blockingStubGetsTheFunctionsReplyOrItsErrorStatus() throws Exception {
    StringFunctionGrpc.StringFunctionBlockingStub stub =
        StringFunctionGrpc.newBlockingStub(serve(new Reverse()));

    assertEquals("cba", stub.call(request("abc")).getValue());
    // The empty value makes Reverse send INVALID_ARGUMENT, and the blocking stub throws it as a
    // StatusRuntimeException.
    assertFailsWith(Status.Code.INVALID_ARGUMENT, () -> stub.call(request("")));
  }

  @Test
  public void functionThatDoesNotOverrideCallAnswersUnimplemented() throws Exception {
    StringFunctionGrpc.StringFunctionBlockingStub stub =
        StringFunctionGrpc.newBlockingStub(serve(new StringFunctionGrpc.StringFunctionImplBase() {}));

    assertFailsWith(Status.Code.UNIMPLEMENTED, () -> stub.call(request("abc")));
  }

  @Test
  public void asyncStubDeliversTheReplyThroughTheObserver() throws Exception {
    CompletableFuture<String> received = new CompletableFuture<>();
    // An error completes the future exceptionally, so get throws at once instead of waiting out
    // the timeout.
    StringFunctionGrpc.newStub(serve(new Reverse())).call(request("abc"), new StreamObserver<Reply>() {
      @Override
      public void onNext(Reply reply) {
        received.complete(reply.getValue());
      }

      @Override
      public void onError(Throwable t) {
        received.completeExceptionally(t);
      }

      @Override
      public void onCompleted() {}
    });

    // The five-second bound keeps a lost reply from hanging the test.
    assertEquals("cba", received.get(5, TimeUnit.SECONDS));
  }

  @Test
  public void futureStubCompletesWithTheReply() throws Exception {
    assertEquals("cba", StringFunctionGrpc.newFutureStub(serve(new Reverse()))
        .call(request("abc")).get(5, TimeUnit.SECONDS).getValue());
  }

  /**
   * The timeout stops the test if the deadline is not applied, because the service below never
   * replies.
   */
  @Test(timeout = 10_000)
  public void deadlineIsCarriedByTheCopyAndNotByTheOriginalStub() throws Exception {
    StringFunctionGrpc.StringFunctionBlockingStub stub = StringFunctionGrpc.newBlockingStub(
        serve(new StringFunctionGrpc.StringFunctionImplBase() {
          @Override
          public void call(Request request, StreamObserver<Reply> responseObserver) {
            // Never answers.
          }
        }));

    // withDeadlineAfter returns a new stub whose call gives up after 100 ms with
    // DEADLINE_EXCEEDED.
    assertFailsWith(Status.Code.DEADLINE_EXCEEDED,
        () -> stub.withDeadlineAfter(100, TimeUnit.MILLISECONDS).call(request("abc")));
    // The original stub's call options still carry no deadline after the copy was used.
    assertNull(stub.getCallOptions().getDeadline());
  }

  @Test
  public void serviceDescriptorResolvesToTheProtoServiceAndMethod() {
    io.grpc.ServiceDescriptor service = StringFunctionGrpc.getServiceDescriptor();
    // The full name joins the proto package "function" with the service name.
    assertEquals("function.StringFunction", service.getName());
    assertTrue(service.getMethods().contains(StringFunctionGrpc.METHOD_CALL));
    // A second call returns the same instance, not a rebuilt descriptor.
    assertSame(service, StringFunctionGrpc.getServiceDescriptor());

    com.google.protobuf.Descriptors.ServiceDescriptor protoService =
        ((ProtoServiceDescriptorSupplier) service.getSchemaDescriptor()).getServiceDescriptor();
    assertEquals("function.StringFunction", protoService.getFullName());

    com.google.protobuf.Descriptors.MethodDescriptor protoMethod =
        ((ProtoMethodDescriptorSupplier) StringFunctionGrpc.METHOD_CALL.getSchemaDescriptor())
            .getMethodDescriptor();
    assertEquals("Call", protoMethod.getName());
    // The input type's full name carries the fntypes package, not the service's function package.
    assertEquals("fntypes.Request", protoMethod.getInputType().getFullName());
  }
}
