/*
 * Runs a real network round trip. The server binds port 0 so the system chooses a free port, and
 * server.getPort reads that port back for the channel. Each argument is sent as one blocking call,
 * and its reply is printed as "arg -> VALUE". The finally block closes the channel before the
 * server and waits up to five seconds for each.
 */
package io.ralvatro.sidecar.grpc.function;

import io.grpc.Grpc;
import io.grpc.InsecureChannelCredentials;
import io.grpc.InsecureServerCredentials;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.stub.StreamObserver;
import io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Reply;
import io.ralvatro.sidecar.grpc.fntypes.FunctionTypeProtos.Request;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Serves a string function that upper-cases its value on a free port and calls it over localhost once per argument. */
public final class UpperCaseExample {

  private UpperCaseExample() {}

  public static void main(String[] args) throws Exception {
    Server server = Grpc.newServerBuilderForPort(0, InsecureServerCredentials.create())
        .addService(new StringFunctionGrpc.StringFunctionImplBase() {
          @Override
          public void call(Request request, StreamObserver<Reply> responseObserver) {
            responseObserver.onNext(Reply.newBuilder()
                .setValue(request.getValue().toUpperCase(Locale.ROOT)).build());
            responseObserver.onCompleted();
          }
        })
        .build()
        .start();
    ManagedChannel channel = Grpc.newChannelBuilderForAddress(
        "localhost", server.getPort(), InsecureChannelCredentials.create()).build();
    try {
      StringFunctionGrpc.StringFunctionBlockingStub stub = StringFunctionGrpc.newBlockingStub(channel);
      // With no arguments, no call is made, but the server is still started and shut down.
      for (String arg : args) {
        Reply reply = stub.call(Request.newBuilder().setValue(arg).build());
        System.out.println(arg + " -> " + reply.getValue());
      }
    } finally {
      // shutdownNow returns the channel, so awaitTermination can be chained to wait for it to
      // close.
      channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
      server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    }
  }
}
